/*
 * Emulates a card file system in memory and writes the whole tree to the public storage after
 * every change. Two insertion-ordered maps hold the directories and the files; a file's value is
 * its three ACL bytes followed by its content. Access checks read the role bits in
 * CardModuleSoftPKI._roleLogged at call time. Read, list and info calls return only a status and
 * leave their result in a field for the matching getter; GetDirs and GetFiles share one field, so
 * they return whatever the last Build call produced.
 */
package com.welrotec.idgo800.pki.software;

import com.welrotec.idgo800.internal.codec.ByteUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/*
 * File tree of the software card, kept in the public storage. Directories are one level deep;
 * '/' and '\' separate a directory from its file. An ACL is three access masks: administrator
 * (role 2), user (other roles), everyone; each mask 4 read, 2 write, 1 execute.
 * Status: 0 OK, 1 unauthorized, 2 bad argument, 3 device error, 4 file not found,
 * 5 directory not found.
 */
public class FileSystem {
	private static final String ID = "FileSystem";

	/* path -> ACL of the directories; path -> ACL followed by the content of the files */
	private final Map<String, byte[]> dirs = new LinkedHashMap<>();
	private final Map<String, byte[]> files = new LinkedHashMap<>();

	/**
	 * The last successful ReadFile result; a failed read leaves the previous value.
	 */
	private byte[] readFile;
	private String[] list;
	private byte[] fileInfo;

	public FileSystem() {
		// Layout: for the directories and then the files, an int count, then for each entry the
		// UTF path, an int length and the bytes. A read error keeps the entries loaded so far.
		byte[] data = PublicSecureStorage.GetData(ID);
		if (data == null) {
			return;
		}
		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
			for (Map<String, byte[]> map : new Map[] {dirs, files}) {
				for (int n = in.readInt(); n > 0; n--) {
					String path = in.readUTF();
					byte[] b = new byte[in.readInt()];
					in.readFully(b);
					map.put(path, b);
				}
			}
		} catch (IOException e) {
			CardModuleSoftPKI.mLog.e("IDGo800_SoftwarePKI_FS", e.toString());
		}
	}

	private byte save() {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			for (Map<String, byte[]> map : new Map[] {dirs, files}) {
				out.writeInt(map.size());
				for (Map.Entry<String, byte[]> e : map.entrySet()) {
					out.writeUTF(e.getKey());
					out.writeInt(e.getValue().length);
					out.write(e.getValue());
				}
			}
			PublicSecureStorage.SetData(ID, bytes.toByteArray());
			// 0 on success; an IOException while serializing gives 3.
			return 0;
		} catch (IOException e) {
			return 3;
		}
	}

	private static String norm(String path) {
		// Both separators are stored as a backslash, so "certs/a" and "certs\a" name the same
		// file.
		return path.replace('/', '\\');
	}

	private static String dirOf(String path) {
		// "certs\a.cer" gives "certs"; "a.cer" lies at the root and gives null.
		int i = path.lastIndexOf('\\');
		return (i < 0) ? null : path.substring(0, i);
	}

	/* Whether a logged role may use the right (4 read, 2 write) the ACL gives */
	private static boolean allowed(byte[] acl, int right) {
		byte roles = CardModuleSoftPKI._roleLogged;
		// With ACL 06 04 00 and role 1 logged, read is allowed (04 in the user mask) but write is
		// not; with role 2 logged, the administrator mask 06 allows both. With no role logged,
		// only the everyone mask counts.
		return ((acl[2] & right) != 0)
				|| (((roles & ~2) != 0) && ((acl[1] & right) != 0))
				|| (((roles & 2) != 0) && ((acl[0] & right) != 0));
	}

	/* Status of the place a new file or directory goes to */
	private byte checkParent(String path) {
		String dir = dirOf(path);
		if (dir == null) {
			// At the root, any logged role may create; with none logged the status is 1.
			return (byte) ((CardModuleSoftPKI._roleLogged == 0) ? 1 : 0);
		}
		if (!dirs.containsKey(dir)) {
			return 5;
		}
		return (byte) (allowed(dirs.get(dir), 2) ? 0 : 1);
	}

	/* Status of an existing file */
	private byte checkFile(String path, int right) {
		if (!files.containsKey(path)) {
			String dir = dirOf(path);
			// A missing file whose directory is also missing reports 5; otherwise 4.
			return (byte) ((dir != null && !dirs.containsKey(dir)) ? 5 : 4);
		}
		return (byte) (allowed(files.get(path), right) ? 0 : 1);
	}

	public byte CreateFile(String path, byte[] acl, int size) {
		// A negative size is rejected with 2; otherwise the file starts as size zero bytes.
		return (size < 0) ? 2 : CreateFileEx(path, acl, new byte[size]);
	}

	public byte CreateFileEx(String path, byte[] acl, byte[] content) {
		path = norm(path);
		// A name already used by a file or a directory is rejected with 2.
		if (files.containsKey(path) || dirs.containsKey(path)) {
			return 2;
		}
		byte status = checkParent(path);
		if (status != 0) {
			return status;
		}
		byte[] file = new byte[3 + content.length];
		// acl needs at least three bytes, and only the first three are kept.
		ByteUtils.copy(acl, 0, file, 0, 3);
		ByteUtils.copy(content, 0, file, 3, content.length);
		files.put(path, file);
		return save();
	}

	public byte CreateDir(String path, byte[] acl) {
		path = norm(path);
		if (files.containsKey(path) || dirs.containsKey(path)) {
			return 2;
		}
		// Directories exist only at the root, so a path with a separator is rejected, and
		// checkParent then only requires some logged role.
		if (dirOf(path) != null) {
			return 2;
		}
		byte status = checkParent(path);
		if (status != 0) {
			return status;
		}
		dirs.put(path, acl.clone());
		return save();
	}

	/* check: apply the file's ACL */
	public byte WriteFile(String path, byte[] data, boolean check) {
		path = norm(path);
		byte status = checkFile(path, 2);
		// A missing path always fails; with check false, an ACL refusal (1) is ignored and the
		// write goes ahead.
		if (status == 4 || status == 5 || (check && status != 0)) {
			return status;
		}
		if (data == null) {
			return 2;
		}
		// The old ACL is kept and the content replaced whole, so the file takes the new length.
		byte[] file = new byte[3 + data.length];
		ByteUtils.copy(files.get(path), 0, file, 0, 3);
		ByteUtils.copy(data, 0, file, 3, data.length);
		files.put(path, file);
		return save();
	}

	/* maxLen 0 reads the whole file */
	public byte ReadFile(String path, int maxLen) {
		path = norm(path);
		byte status = checkFile(path, 4);
		if (status != 0) {
			return status;
		}
		byte[] file = files.get(path);
		int len = file.length - 3;
		// With 10 content bytes, maxLen 4 reads 4, while maxLen 0, or 10 and above, reads all 10.
		if (maxLen > 0 && maxLen < len) {
			len = maxLen;
		}
		readFile = new byte[len];
		ByteUtils.copy(file, 3, readFile, 0, len);
		return 0;
	}

	public byte[] GetReadFile() {
		return readFile;
	}

	public byte DeleteFile(String path) {
		path = norm(path);
		byte status = checkFile(path, 2);
		if (status != 0) {
			return status;
		}
		files.remove(path);
		return save();
	}

	public byte DeleteDir(String path) {
		path = norm(path);
		if (!dirs.containsKey(path)) {
			return 5;
		}
		if (!allowed(dirs.get(path), 2)) {
			return 1;
		}
		// A directory that still holds any file is refused with 2, so its files must be deleted
		// first.
		for (String file : files.keySet()) {
			if (path.equals(dirOf(file))) {
				return 2;
			}
		}
		dirs.remove(path);
		return save();
	}

	public byte BuildDirs() {
		list = dirs.keySet().toArray(new String[0]);
		return 0;
	}

	public String[] GetDirs() {
		return list;
	}

	/* The files of a directory, or of the root for null */
	public byte BuildFiles(String dir) {
		if (dir != null) {
			dir = norm(dir);
			if (!dirs.containsKey(dir)) {
				return 5;
			}
		}
		ArrayList<String> names = new ArrayList<>();
		for (String file : files.keySet()) {
			String d = dirOf(file);
			if ((dir == null) ? (d == null) : dir.equals(d)) {
				// Names are given relative to the directory: "certs\a.cer" is listed as "a.cer".
				names.add((d == null) ? file : file.substring(d.length() + 1));
			}
		}
		list = names.toArray(new String[0]);
		return 0;
	}

	public String[] GetFiles() {
		return list;
	}

	/* ACL and size of a file (7 bytes) */
	public byte BuildFileInfo(String path) {
		path = norm(path);
		// Right 0 never passes the ACL test, so an existing file always returns 1, which is
		// ignored: file info needs no access right.
		byte status = checkFile(path, 0);
		if (status == 4 || status == 5) {
			return status;
		}
		byte[] file = files.get(path);
		fileInfo = new byte[7];
		ByteUtils.copy(file, 0, fileInfo, 0, 3);
		// Bytes 3 to 6 hold the content size, low byte first: 300 bytes give 2C 01 00 00.
		ByteUtils.putFileSize(file.length - 3, fileInfo);
		return 0;
	}

	public byte[] GetFileInfo() {
		return fileInfo;
	}

	/* Free space of the storage the card is kept in */
	public int GetFreeMemory() {
		if (CardModuleSoftPKI._ctx == null) {
			return 0;
		}
		// Usable space of the app's files directory, capped at Integer.MAX_VALUE so it fits an
		// int.
		return (int) Math.min(Integer.MAX_VALUE, CardModuleSoftPKI._ctx.getFilesDir().getUsableSpace());
	}
}
