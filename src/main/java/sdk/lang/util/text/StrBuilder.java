package sdk.lang.util.text;

public class StrBuilder {
    private final StringBuilder builder;

    private StrBuilder(String text) {
        builder = new StringBuilder(text);
    }

    public static StrBuilder create(String text) {
        return new StrBuilder(text);
    }

    public StrBuilder append(String text) {
        builder.append(text);
        return this;
    }

    @Override
    public String toString() {
        return builder.toString();
    }
}
