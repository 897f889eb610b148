/*
 * Holds the mode and uri arguments of getFileDescriptor. Each getter returns its field once set,
 * and otherwise throws Kotlin's UninitializedPropertyAccessException naming the field. A request
 * missing uri or mode therefore fails on first access.
 */
package com.plugin.fs;

import app.tauri.annotation.InvokeArg;

import kotlin.jvm.internal.Intrinsics;

@InvokeArg
public final class GetFileDescriptorArgs {

    public String mode;
    public String uri;

    public final String getMode() {
        if (mode != null) {
            return mode;
        }
        Intrinsics.throwUninitializedPropertyAccessException("mode");
        return null;
    }

    public final String getUri() {
        if (uri != null) {
            return uri;
        }
        Intrinsics.throwUninitializedPropertyAccessException("uri");
        return null;
    }

    public final void setMode(String str) {
        this.mode = str;
    }

    public final void setUri(String str) {
        this.uri = str;
    }
}
