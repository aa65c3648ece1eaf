package app;

interface RemoteCallback {
}
