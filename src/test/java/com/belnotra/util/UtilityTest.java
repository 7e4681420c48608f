/*
 * Checks Utility's helpers against the app's assets and Robolectric's external storage: asset
 * bytes and bitmaps, SD card writes and reads under relative and slash-led paths, and plain file
 * writes from a stream or an array.
 */
package com.belnotra.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.os.Environment;

import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilityTest {

	@Test
	public void readsAssetsAndWritesAndReadsFiles() throws Exception {
		AssetManager assets = RuntimeEnvironment.getApplication().getAssets();
		byte[] png = Utility.getAssetData(assets, "loading_anime.png");
		// 0x89 is the first byte of the PNG signature.
		assertEquals(0x89, png[0] & 0xff);
		Bitmap strip = Utility.loadBitmapFromAsset(assets, "loading_anime.png");
		assertEquals(1024, strip.getWidth());
		assertEquals(128, strip.getHeight());
		// A missing asset gives null rather than an exception.
		assertNull(Utility.getAssetData(assets, "missing.png"));

		assertTrue(Utility.writeDataToSDCard("dir/a.bin", new byte[] {1, 2}));
		// With false as the third argument the write returns false and keeps the earlier bytes;
		// the leading slash names the same file as the relative path.
		assertFalse(Utility.writeDataToSDCard("/dir/a.bin", new byte[] {3}, false));
		assertArrayEquals(new byte[] {1, 2}, Utility.readDataFromSDCard("dir/a.bin"));
		// The two-argument form replaces the existing file.
		assertTrue(Utility.writeDataToSDCard("/dir/a.bin", new byte[] {3}));
		assertArrayEquals(new byte[] {3}, Utility.readDataFromSDCard("/dir/a.bin"));
		assertNull(Utility.readDataFromSDCard("dir/none.bin"));
		assertTrue(Utility.writeDataToSDCard("img/strip.png", png));
		assertEquals(1024, Utility.loadBitmapFromSDCard("img/strip.png").getWidth());

		File file = new File(Environment.getExternalStorageDirectory(), "stream.bin");
		// All 5000 bytes from the stream arrive; a one-byte write then truncates the file, and a
		// null array gives false.
		assertTrue(Utility.writeData(file.getPath(), new ByteArrayInputStream(new byte[5000])));
		assertEquals(5000, Files.readAllBytes(file.toPath()).length);
		assertTrue(Utility.writeData(file.getPath(), new byte[] {7}));
		assertArrayEquals(new byte[] {7}, Files.readAllBytes(file.toPath()));
		assertFalse(Utility.writeData(file.getPath(), (byte[]) null));
	}
}
