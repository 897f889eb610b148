package br.pessoal.cifra.push;

import androidx.core.content.FileProvider;

/**
 * FileProvider used for the app update files.
 */
public final class UpdateFileProvider extends FileProvider {
}
