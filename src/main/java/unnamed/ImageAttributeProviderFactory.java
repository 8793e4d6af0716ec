package unnamed;

import org.commonmark.ext.image.attributes.internal.ImageAttributesAttributeProvider;
import org.commonmark.renderer.html.AttributeProvider;
import org.commonmark.renderer.html.AttributeProviderFactory;

public final class ImageAttributeProviderFactory implements AttributeProviderFactory {
    @Override // org.commonmark.renderer.html.AttributeProviderFactory
    public final AttributeProvider a() {
        // Calls the static b() on every request instead of holding a provider.
        return ImageAttributesAttributeProvider.b();
    }
}
