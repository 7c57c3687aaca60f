/*
 * Extracts a zip archive into a directory and builds a zip archive from a list of files or
 * directory trees. unzip resolves each entry's canonical path, skips entries that land outside the
 * target directory, and creates parent folders as needed. zipFiles adds each listed item through
 * addToZip, which recurses into directories and names each entry by its path below the listed
 * item's parent.
 */
package com.solsazo.icity.utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class ZipUtils {

    public static void unzip( File file, String unzipPath ) throws IOException {
        File tempFile = new File( unzipPath );
        if (!tempFile.exists()) {
            tempFile.mkdirs();
        }
        // The trailing separator makes the prefix test exact: with a root of "/data/out/", a path
        // in the sibling "/data/out2" does not match.
        String rootPath = tempFile.getCanonicalPath() + File.separator;

        ZipFile zFile = new ZipFile(file);
        Enumeration<? extends ZipEntry> entries = zFile.entries();
        InputStream is = null;
        OutputStream os = null;

        while (entries.hasMoreElements()) {
            ZipEntry entry = entries.nextElement();
            is = zFile.getInputStream(entry);
            // Names containing ".." or absolute parts resolve outside rootPath through
            // getCanonicalPath, and those entries are skipped with their stream closed.
            String path = unzipPath + File.separator + entry.getName();
            File tempf = new File(path);
            // skip entries that would be written outside the target directory
            if (!tempf.getCanonicalPath().startsWith(rootPath)) {
                is.close();
                continue;
            }
            if (entry.isDirectory()) {
                tempf.mkdirs();
                is.close();
                continue;
            }
            // Parent folders are created here because an archive need not list directory entries
            // before the files inside them.
            if (!tempf.exists()) {
                File pdir = tempf.getParentFile();
                if (!pdir.exists()) pdir.mkdirs();
                tempf.createNewFile();
            }

            // An existing file is overwritten, and both streams are closed after each entry even
            // if the copy fails.
            try {
                os = new FileOutputStream( tempf );

                byte[] buffer = new byte[1024 * 1024];
                int len;
                while ( (len = is.read(buffer)) > 0 ) {
                    os.write( buffer, 0, len );
                }
            } finally {
                is.close();
                if (os != null) os.close();
            }
        }
        zFile.close();
    }

    private static void addToZip(File file, ZipOutputStream zipOut, String path) throws IOException{
        // The entry name is path plus the file name, joined by File.separator unless path is
        // blank, so zipping directory d that holds f.txt gives entry "d/f.txt" where the separator
        // is '/'.
        path = path + (path.trim().length() == 0 ? "" : File.separator) + file.getName();

        // Only files become entries; directories are walked but get no entry of their own, so an
        // empty directory does not appear in the archive.
        if(!file.isDirectory()){
            final int MAX_BYTE = 1024*1024;
            byte bufferByte[] = new byte[MAX_BYTE];
            BufferedInputStream bis = new BufferedInputStream(new FileInputStream(file), MAX_BYTE);

            try {
                zipOut.putNextEntry(new ZipEntry(path));
                int cc = 0;
                while((cc=bis.read(bufferByte)) != -1){
                    zipOut.write(bufferByte, 0, cc);
                }
            } finally {
                bis.close();
            }

            zipOut.flush();
            // closeEntry ends this entry so the next putNextEntry can start a new one.
            zipOut.closeEntry();

        } else {
            File tempArr[] = file.listFiles();
            for (File f : tempArr ) {
                addToZip(f, zipOut, path);
            }
        }
    }

    /**
     * Each listed path is added at the archive root under its own name, and two items with the
     * same name make putNextEntry throw a ZipException.
     */
    public static void zipFiles( List<String> filePaths, File zipFile ) throws IOException {
        ZipOutputStream zipOut = new ZipOutputStream(
                new BufferedOutputStream( new FileOutputStream(zipFile), 1024*1024 ));
        try {
            for( String path : filePaths ) {
                addToZip( new File(path), zipOut, "" );
            }
        } finally {
            // Closing writes the archive's central directory, and it runs even when adding a file
            // fails.
            zipOut.close();
        }
    }
}
