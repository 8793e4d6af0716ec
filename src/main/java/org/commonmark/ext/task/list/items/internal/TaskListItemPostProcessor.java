/*
 * Marks list items that begin with a checkbox pattern after parsing. The visitor checks the
 * leading text of each list item's first paragraph. On a match it links a marker holding the
 * checked state in as the item's first child and cuts the prefix from the text.
 */
package org.commonmark.ext.task.list.items.internal;

import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.commonmark.ext.task.list.items.TaskListItemMarker;
import org.commonmark.node.AbstractVisitor;
import org.commonmark.node.ListItem;
import org.commonmark.node.Node;
import org.commonmark.node.Paragraph;
import org.commonmark.node.Text;
import org.commonmark.parser.PostProcessor;

public class TaskListItemPostProcessor implements PostProcessor {
    /**
     * At least one whitespace must follow the bracket, so "[x]" alone does not match, while "[x] "
     * does, with an empty group 2.
     */
    public static final Pattern a = Pattern.compile("^\\[([xX\\s])]\\s+(.*)");

    @Override
    public Node a(Node node) {
        node.a(new TaskListItemVisitor());
        return node;
    }

    public static class TaskListItemVisitor extends AbstractVisitor {
        private TaskListItemVisitor() {
        }

        @Override
        public void y(ListItem node) {
            Node firstChild = node.b;
            if(firstChild instanceof Paragraph) {
                Node direct = ((Paragraph) firstChild).b;
                if(direct instanceof Text) {
                    Text text = (Text)direct;
                    Matcher matcher = TaskListItemPostProcessor.a.matcher(text.g);
                    if(matcher.matches()) {
                        String checked = matcher.group(1);
                        // For "[x] buy milk", group 1 is "x", which gives a checked marker and the
                        // text "buy milk"; "[ ] buy milk" gives an unchecked one.
                        boolean isChecked = Objects.equals(checked, "X") || Objects.equals(checked, "x");
                        TaskListItemMarker marker = new TaskListItemMarker(isChecked);
                        marker.i();
                        // Insert the marker as the list item's first child
                        marker.a = node;
                        Node nodeFirstChild = node.b;
                        // The marker goes before the paragraph, which stays in the item with its
                        // text shortened.
                        if (nodeFirstChild != null) {
                            nodeFirstChild.d = marker;
                            marker.e = nodeFirstChild;
                            node.b = marker;
                        } else {
                            node.b = marker;
                            node.c = marker;
                        }
                        text.g = matcher.group(2);
                    }
                }
            }
            z(node);
        }
    }
}
