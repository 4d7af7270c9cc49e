package com.jieli.jl_fatfs.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** Part of the replacement of the chip maker's update SDK: unzips with java.util.zip. */
public class ZipUtil {
  /** Unpacks every entry of the zip into the folder, keeping the entries' own folders. */
  public static void unZipFolder(String zipPath, String outPath) throws IOException {
    try (ZipInputStream in = new ZipInputStream(new FileInputStream(zipPath))) {
      for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
        File file = new File(outPath, entry.getName());
        if (entry.isDirectory()) {
          file.mkdirs();
        } else {
          file.getParentFile().mkdirs();
          Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
      }
    }
  }
}
