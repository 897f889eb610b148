/*
 * Holds the arguments of the downloadUpdate command, filled through its setters. url and sha256
 * stay null until set, and that command requires both. size stays 0 if never set.
 */
package br.pessoal.cifra.push;

import app.tauri.annotation.InvokeArg;

@InvokeArg
public final class UpdateArgs {
    private String url;
    private String sha256;
    private long size;

    public final String getUrl() { return url; }
    public final void setUrl(String v) { this.url = v; }
    public final String getSha256() { return sha256; }
    public final void setSha256(String v) { this.sha256 = v; }
    public final long getSize() { return size; }
    public final void setSize(long v) { this.size = v; }
}
