package z4;

/** A script that ended with an error; its listeners have already been told. */
public class ScriptException extends RuntimeException {
    public ScriptException(Throwable cause) {
        super(cause.getMessage(), cause);
    }
}
