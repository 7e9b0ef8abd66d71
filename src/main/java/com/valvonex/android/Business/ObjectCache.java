/*
 * Stores objects as JSON files in the app's cache directory and reads them back into a given
 * class. The directory is fixed from the context at construction. Each name-based call resolves a
 * file under that directory and then hands it to the file-based overload. Every read and write
 * builds a new Jackson ObjectMapper, so no mapper state is shared between calls.
 */
package com.valvonex.android.Business;

import android.content.Context;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;

public class ObjectCache {
  private Context context;
  private File cacheDir;

  public ObjectCache(Context context) {
    this.context = context;
    // The directory is taken once here, so the context must be non-null at construction.
    this.cacheDir = this.context.getCacheDir();
  }

  public File getFileForFileName(String fileName) {
    return new File(this.cacheDir, fileName);
  }

  public <T> void writeToCache(String fileName, T object) throws IOException {
    writeToCache(getFileForFileName(fileName), object);
  }

  public <T> void writeToCache(File file, T object) throws IOException {
    ObjectMapper objectMapper = new ObjectMapper();
    // Replaces the whole file. An object Jackson can't serialize ends in an IOException.
    objectMapper.writeValue(file, object);
  }

  public <T> T readFromCache(String fileName, Class<T> clazz) throws IOException, ClassNotFoundException {
    return readFromCache(getFileForFileName(fileName), clazz);
  }

  public <T> T readFromCache(File file, Class<T> clazz) throws IOException, ClassNotFoundException {
    ObjectMapper objectMapper = new ObjectMapper();
    // A missing file, or JSON that doesn't fit the class, comes back as an IOException.
    return objectMapper.readValue(file, clazz);
  }
}
