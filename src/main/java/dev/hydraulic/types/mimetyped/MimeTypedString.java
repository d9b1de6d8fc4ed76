package dev.hydraulic.types.mimetyped;

/**
 * A string together with the MIME type of its content, so that a printer can render it, Markdown for instance.
 * Printed as plain text, it is its content.
 */
public record MimeTypedString(String mimeType, String content) {
    /**
     * Shorthand for content of type text/markdown; the content is not checked.
     */
    public static MimeTypedString markdown(String content) {
        return new MimeTypedString("text/markdown", content);
    }

    @Override
    public String toString() {
        return content;
    }
}
