package com.daldalix.daldalix

import com.daldalix.daldalix.databinding.ScripteditviewBinding

/**
 * Top-level; reading it before assignment throws UninitializedPropertyAccessException.
 */
lateinit var scriptEditBinding: ScripteditviewBinding
