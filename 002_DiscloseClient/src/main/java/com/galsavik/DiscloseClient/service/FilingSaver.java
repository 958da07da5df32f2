/*
 * Copies one fixed local file to another fixed path in 1024-byte chunks. It then prints each
 * file-system root with its display name, type description and whether Swing's FileSystemView
 * reports it as a drive.
 */
package com.galsavik.DiscloseClient.service;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.swing.filechooser.FileSystemView;

public class FilingSaver {

	public static void main(String[] args) throws FileNotFoundException {
		byte[] b = new byte[1024];
		int len = 0;
		FileInputStream IN = new FileInputStream(
				"c:\\users\\sampleuser\\desktop\\fc.fec");
		FileOutputStream OUT = new FileOutputStream("e:\\newfile.txt");

		try {
			// read returns up to 1024 bytes and -1 at end, and only the bytes actually read are
			// written.
			while ((len = IN.read(b)) != -1) {
				OUT.write(b, 0, len);
			}
			IN.close();
			OUT.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		
		// FileSystemView supplies the platform's display names and type descriptions for each
		// root.
		FileSystemView fsv = FileSystemView.getFileSystemView();
 
		// returns the file system roots
		File[] paths = File.listRoots();
 
		// for each root
		for(int i=0;i<paths.length;i++)
		{
			// prints the root path and its description
			
			   System.out.println(paths[i].getPath() +", "+fsv.getSystemDisplayName(paths[i]) +", "+fsv.getSystemTypeDescription(paths[i])+", "+(fsv.isDrive(paths[i])?"drive": "not drive"));
		}
	}
}
