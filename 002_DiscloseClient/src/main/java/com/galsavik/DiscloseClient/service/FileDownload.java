/*
 * Downloads one resource over HTTP into a target directory and unpacks it as a zip archive.
 * getFile names the local copy after the last path segment of the URL and copies the response body
 * byte by byte. It then passes the saved file to decompressFile, which extracts the entries into
 * the current working directory and deletes the archive. Every entry path is checked by entryFile
 * before it is written. Failures are reported as 1 and success as 0.
 */
package com.galsavik.DiscloseClient.service;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.log4j.Logger;

public class FileDownload {

	private static Logger logger = Logger.getLogger(FileDownload.class);

	private String url;

	/**
	 * Only stores the URL; parsing and connecting wait until getFile.
	 */
	FileDownload(String URL) {
		this.setUrl(URL);
	}

	/**
	 * Downloads the file at this object's URL and writes it to target. A zip file will
	 * be decompressed into the current working directory.
	 * 
	 * @param target
	 *            - string representing the directory to write the downloaded
	 *            file. It must already exist.
	 * @return int representing job success(0) or failure(1)
	 */
	public int getFile(String target) {
		String msg = "";
		String downloadURL = this.getUrl();
		HttpURLConnection sourceURL = null;
		URL url = null;
		try {
			url = new URL(downloadURL);
		} catch (MalformedURLException e) {
			msg = "Bad URL format.";
			System.err.println(msg);
			logger.fatal(msg, e);
			return 1;
		}

		String pathAndFile = url.getFile();
		String[] split = pathAndFile.split("/");
		String fileName = split[split.length - 1];

		// Application output for tracing/debug purposes only
		System.out.println("Downloading: " + fileName);

		// Check target directory
		File dirTest = new File(target);
		// The target must already be an existing directory, because nothing here creates it.
		if (!dirTest.isDirectory()) {
			msg = "Directory does not exist or is not writable: " + target;
			logger.fatal(msg);
			System.err.print(msg);
			return 1;
		}

		// Get the zip file
		BufferedInputStream bistream;
		try {
			sourceURL = (HttpURLConnection) url.openConnection();
		} catch (IOException e) {
			System.err.println("Cannot connect to: " + downloadURL);
			logger.fatal(e);
			return 1;
		}

		// Install stream for zip file
		FileOutputStream out;
		try {
			bistream = new BufferedInputStream(sourceURL.getInputStream());
		} catch (IOException e) {
			System.err.println("Cannot get content from: " + downloadURL);
			logger.fatal(e);
			return 1;
		}

		// Write local zip file
		try {
			out = new FileOutputStream(target + File.separator + fileName);
		} catch (FileNotFoundException e) {
			System.err.println("Cannot write to: " + target + File.separator + fileName);
			logger.fatal(e);
			return 1;
		}

		// Finish download or fail
		try {
			int b;
			while ((b = bistream.read()) != -1) {
				out.write(b);
			}
			bistream.close();
			out.close();
		} catch (IOException e) {
			msg = "Could Not complete download";
			logger.error(msg, e);
			return 1;
		}

		// Decompress zip file
		return decompressFile(target + File.separator + fileName, target, true);
	}

	/**
	 * Entries are resolved against the canonical working directory, not target. An IOException at
	 * any entry stops extraction with 1, leaving files already written and the archive in place.
	 * The archive is deleted only after every entry is written.
	 */
	private static int decompressFile(String fileName, String target, boolean deleteZip) {
		try {
			ZipFile zipFile = new ZipFile(fileName);
			String baseDir = new File(".").getCanonicalPath();
			Enumeration<? extends ZipEntry> entries = zipFile.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				if (entry.isDirectory()) {
					System.out.println("Extracting directory: " + entry.getName());
					entryFile(baseDir, entry.getName()).mkdirs();
					continue;
				}
				File entryTarget = entryFile(baseDir, entry.getName());
				// Creates missing parent directories, since entries need not list their
				// directories first.
				entryTarget.getAbsoluteFile().getParentFile().mkdirs();
				InputStream in = zipFile.getInputStream(entry);
				System.out.println("Extracting file: " + entry.getName());
				BufferedOutputStream out = new BufferedOutputStream(
						new FileOutputStream(entryTarget));
				byte[] buffer = new byte[1024];
				int len;
				// Writes only the len bytes read, so a short final chunk is not padded.
				while ((len = in.read(buffer)) >= 0)
					out.write(buffer, 0, len);
				in.close();
				out.close();
			}
			zipFile.close();

			if (deleteZip)
				(new File(fileName)).delete();

		} catch (IOException ioe) {
			System.err.println("Unhandled exception:");
			ioe.printStackTrace();
			return 1;
		}
		return 0;
	}

	/**
	 * Throws unless the entry's canonical path is baseDir itself or lies under baseDir plus a
	 * separator. The trailing separator stops "/w/workshop/a" from passing as inside "/w/work",
	 * and "../x" under "/w/work" resolves to "/w/x" and is rejected.
	 */
	private static File entryFile(String baseDir, String name) throws IOException {
		File file = new File(name);
		String path = file.getCanonicalPath();
		String prefix = baseDir.endsWith(File.separator) ? baseDir : baseDir + File.separator;
		if (!path.equals(baseDir) && !path.startsWith(prefix)) {
			throw new IOException("Zip entry outside of extraction directory: " + name);
		}
		return file;
	}

	private void setUrl(String url) {
		this.url = url;
	}

	private String getUrl() {
		return url;
	}
}
