/*
 * Creates a new CommonMark HTML node renderer on each call, picked by kind: 0 core, 1 inserted
 * text, 2 strikethrough, 3 tables, and any other value task list items.
 */
package unnamed;

import org.commonmark.ext.gfm.strikethrough.internal.StrikethroughHtmlNodeRenderer;
import org.commonmark.ext.gfm.tables.internal.TableHtmlNodeRenderer;
import org.commonmark.ext.ins.internal.InsHtmlNodeRenderer;
import org.commonmark.ext.task.list.items.internal.TaskListItemHtmlNodeRenderer;
import org.commonmark.renderer.NodeRenderer;
import org.commonmark.renderer.html.CoreHtmlNodeRenderer;
import org.commonmark.renderer.html.HtmlNodeRendererContext;
import org.commonmark.renderer.html.HtmlNodeRendererFactory;

public final class CommonMarkRendererFactory implements HtmlNodeRendererFactory {
    /**
     * Fixed at construction, so one factory always yields the same renderer type; each renderer
     * type needs its own factory instance.
     */
    public final int kind;

    public CommonMarkRendererFactory(int i) {
        this.kind = i;
    }

    @Override // org.commonmark.renderer.html.HtmlNodeRendererFactory
    public final NodeRenderer create(HtmlNodeRendererContext htmlNodeRendererContext) {
        // Negative or larger kinds fall to the default branch and yield the task list renderer
        // rather than failing.
        switch (this.kind) {
            case 0:
                return new CoreHtmlNodeRenderer(htmlNodeRendererContext);
            case 1:
                return new InsHtmlNodeRenderer(htmlNodeRendererContext);
            case 2:
                return new StrikethroughHtmlNodeRenderer(htmlNodeRendererContext);
            case 3:
                return new TableHtmlNodeRenderer(htmlNodeRendererContext);
            default:
                return new TaskListItemHtmlNodeRenderer(htmlNodeRendererContext);
        }
    }
}
