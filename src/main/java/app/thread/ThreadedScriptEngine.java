package app.thread;

import java.io.File;

import b5.ExecutionOptions;
import b5.Script;
import c5.ResultListener;

/** The part of an engine that its script threads call. */
public interface ThreadedScriptEngine {
    void execute(Script script, ExecutionOptions options, ResultListener listener);

    void executeWithFile(Script script, File file, ResultListener listener);
}
