/*
 * Builds a new heading id attribute provider on each call from the extension's a, b and c fields.
 */
package unnamed;

import org.commonmark.ext.heading.anchor.HeadingAnchorExtension;
import org.commonmark.ext.heading.anchor.internal.HeadingIdAttributeProvider;
import org.commonmark.renderer.html.AttributeProvider;
import org.commonmark.renderer.html.AttributeProviderFactory;

public final class HeadingAnchorAttributeProviderFactory implements AttributeProviderFactory {

    public final HeadingAnchorExtension extension;

    public HeadingAnchorAttributeProviderFactory(HeadingAnchorExtension headingAnchorExtension) {
        this.extension = headingAnchorExtension;
    }

    @Override // org.commonmark.renderer.html.AttributeProviderFactory
    public final AttributeProvider a() {
        HeadingAnchorExtension headingAnchorExtension = this.extension;
        // The fields are read at each call, so a provider takes the extension's values as they are
        // when it is created, not when the factory was made.
        return new HeadingIdAttributeProvider(headingAnchorExtension.a, headingAnchorExtension.b, headingAnchorExtension.c);
    }
}
