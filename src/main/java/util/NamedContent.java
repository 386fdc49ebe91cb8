package util;

/**
 * A content with the name it was read under.
 */
public class NamedContent<N, C> {

    public final N name;
    public final C content;

    private NamedContent(N name, C content) {
        this.name = name;
        this.content = content;
    }

    public static <N, C> NamedContent<N, C> of(N name, C content) {
        return new NamedContent<>(name, content);
    }
}
