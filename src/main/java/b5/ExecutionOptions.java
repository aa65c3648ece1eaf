/*
 * Options for running a Script; it holds no settings.
 */
package b5;

public final class ExecutionOptions {
}
