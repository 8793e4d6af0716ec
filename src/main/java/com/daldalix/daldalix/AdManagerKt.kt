package com.daldalix.daldalix
