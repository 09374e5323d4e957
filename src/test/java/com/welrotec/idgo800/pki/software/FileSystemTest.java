/*
 * Drives the soft card's FileSystem through create, write, read, list and delete, and checks the
 * numeric code that each call returns. Access depends on the static CardModuleSoftPKI._roleLogged,
 * which the test sets between calls to act as each role, so the order of those assignments decides
 * every result.
 */
package com.welrotec.idgo800.pki.software;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

public class FileSystemTest {

	/**
	 * Passed unchanged as the access rules of every directory and file created here.
	 */
	private static final byte[] ACL = {6, 6, 4};

	/**
	 * The role is static and outlives the test; without this reset a later test would start logged
	 * in.
	 */
	@After
	public void logout() {
		CardModuleSoftPKI._roleLogged = 0;
	}

	@Test
	public void pathsAndAccessRules() {
		FileSystem fs = new FileSystem();
		// With role 0 the directory is refused with 1; after role 2 is set the same call succeeds.
		assertEquals(1, fs.CreateDir("mscp", ACL));
		CardModuleSoftPKI._roleLogged = 2;
		assertEquals(0, fs.CreateDir("mscp", ACL));
		// The parent directory "none" does not exist, which gives 5.
		assertEquals(5, fs.CreateFile("none/cmapfile", ACL, 0));
		// The last argument is the initial size: the first read returns two zero bytes.
		assertEquals(0, fs.CreateFile("mscp/cmapfile", ACL, 2));
		// A backslash and a slash name the same file, so this is a duplicate and gives 2.
		assertEquals(2, fs.CreateFile("mscp\\cmapfile", ACL, 0));
		CardModuleSoftPKI._roleLogged = 0;
		// Role 0 may read but not write, so the write gives 1.
		assertEquals(1, fs.WriteFile("mscp\\cmapfile", new byte[] {1}, true));
		assertEquals(0, fs.ReadFile("mscp\\cmapfile", 0));
		assertArrayEquals(new byte[2], fs.GetReadFile());
		CardModuleSoftPKI._roleLogged = 1;
		assertEquals(0, fs.WriteFile("mscp\\cmapfile", new byte[] {1, 2, 3}, true));
		// The write replaced the content with three bytes; a read length of 2 returns the first
		// two, and a length of 0 returns the whole file.
		assertEquals(0, fs.ReadFile("mscp/cmapfile", 2));
		assertArrayEquals(new byte[] {1, 2}, fs.GetReadFile());
		assertEquals(4, fs.ReadFile("mscp\\other", 0));
		assertEquals(0, fs.BuildFiles("mscp"));
		assertArrayEquals(new String[] {"cmapfile"}, fs.GetFiles());
		// A directory that still holds a file cannot be deleted and gives 2.
		assertEquals(2, fs.DeleteDir("mscp"));
		assertEquals(0, fs.DeleteFile("mscp\\cmapfile"));
		assertEquals(0, fs.DeleteDir("mscp"));
	}
}
