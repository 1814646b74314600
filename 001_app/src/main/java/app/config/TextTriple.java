package app.config;

/**
 * Three display strings. All start empty, so none is null.
 */
public class TextTriple {
    public String title = "";
    public String subtitle = "";
    public String detail = "";
}
