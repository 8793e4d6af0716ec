package org.commonmark.ext.task.list.items;

import org.commonmark.ext.task.list.items.internal.TaskListItemPostProcessor;
import org.commonmark.parser.Parser;
import org.commonmark.renderer.html.HtmlRenderer;

import unnamed.CommonMarkRendererFactory;

/**
 * Extension for task list items: list items whose text starts with "[ ]", "[x]" or "[X]"
 * get a {@link TaskListItemMarker} as their first child.
 */
public class TaskListItemsExtension implements Parser.ParserExtension, HtmlRenderer.HtmlRendererExtension {

    /**
     * Private, so instances come only from c().
     */
    private TaskListItemsExtension() {
    }

    public static TaskListItemsExtension c() {
        return new TaskListItemsExtension();
    }

    @Override
    public void b(Parser.Builder parserBuilder) {
        // Registers the task list post processor with the parser builder.
        parserBuilder.c.add(new TaskListItemPostProcessor());
    }

    @Override
    public void a(HtmlRenderer.Builder rendererBuilder) {
        // Adds a CommonMarkRendererFactory to the HTML renderer builder.
        rendererBuilder.f.add(new CommonMarkRendererFactory(4));
    }
}
