package com.stardust.lormerex.execution;

parcelable ScriptExecutionTask;
