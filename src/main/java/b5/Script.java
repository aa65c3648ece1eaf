package b5;

/** A script's name and, for a string source, its text. */
public final class Script {
    public final String name;
    public final String source;

    public Script(String name, String source) {
        this.name = name;
        this.source = source;
    }
}
