package unnamed;

import org.commonmark.ext.image.attributes.internal.ImageAttributesAttributeProvider;
import org.commonmark.renderer.html.AttributeProvider;
import org.commonmark.renderer.html.AttributeProviderContext;
import org.commonmark.renderer.html.AttributeProviderFactory;

public final class ImageAttributeProviderFactory implements AttributeProviderFactory {
    @Override // org.commonmark.renderer.html.AttributeProviderFactory
    public final AttributeProvider create(AttributeProviderContext context) {
        // Calls the static create() on every request instead of holding a provider.
        return ImageAttributesAttributeProvider.create();
    }
}
