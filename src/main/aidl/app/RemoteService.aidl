package app;

import app.RemoteCallback;
import com.stardust.lormerex.execution.ScriptExecutionTask;

interface RemoteService {
    int execute(in ScriptExecutionTask task, boolean hide);
    void setCallback(RemoteCallback callback);
}
