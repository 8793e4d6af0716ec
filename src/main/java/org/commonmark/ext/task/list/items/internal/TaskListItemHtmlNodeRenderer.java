/*
 * Renders each task list marker node as a disabled HTML checkbox input followed by a space, then
 * renders the marker's children through the context. The writer is taken from the context once, at
 * construction, and reused for every node; s tells the renderer that only marker nodes are sent
 * here.
 */
package org.commonmark.ext.task.list.items.internal;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.commonmark.ext.task.list.items.TaskListItemMarker;
import org.commonmark.internal.util.Escaping;
import org.commonmark.node.Node;
import org.commonmark.renderer.NodeRenderer;
import org.commonmark.renderer.html.HtmlNodeRendererContext;
import org.commonmark.renderer.html.HtmlWriter;

public class TaskListItemHtmlNodeRenderer implements NodeRenderer {
    public final HtmlNodeRendererContext a;
    public final HtmlWriter b;

    public TaskListItemHtmlNodeRenderer(HtmlNodeRendererContext context) {
        this.a = context;
        b = context.h();
    }

    @Override
    public Set<Class<? extends Node>> s() {
        return Collections.singleton(TaskListItemMarker.class);
    }

    @Override
    public void a(Node node) {
        if(node instanceof TaskListItemMarker) {
            Map<String, String> attrs = new LinkedHashMap<>();
            attrs.put("type", "checkbox");
            attrs.put("disabled", "");
            if (((TaskListItemMarker) node).g) {
                attrs.put("checked", "");
            }
            // The map returned by the context call replaces the one built above, so only the
            // returned attributes are written; LinkedHashMap keeps type, disabled and checked in
            // that insertion order.
            attrs = this.a.b("input", attrs, node);
            this.b.d("input", attrs, false);
            this.b.a(Escaping.a(" "));

            // Render the marker's children after the checkbox
            Node child = node.b;
            while (child != null) {
                Node next = child.e;
                this.a.a(child);
                child = next;
            }
        }
    }
}
