/*
 * Checks the rules the editor builds on, outside the screens: a DeformerDoc written and read back,
 * the step-wise old-style undo, and the geometry of ToolRotate.do_apply.
 */
package com.calroren.deformer;

import static org.junit.Assert.*;

import org.junit.*;
import org.junit.runner.*;
import org.robolectric.*;

import java.io.*;

/** The rules the jobs rest on: the project file, the old style of undo and the rotate tool's field. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest extends AppHost {

	/**
	 * start() is needed only because the first start writes the demo projects.
	 */
	String project() throws Exception {
		start();
		return new File(storage, "Deformations/sample1.dfm2").getPath();
	}

	@Test
	public void projectFileKeepsFieldStrengthAndSourceAndRefusesADamagedOne() throws Exception {
		DeformerDoc doc = new DeformerDoc(), back = new DeformerDoc();
		assertTrue(doc.readFromFile(project()));
		// The field holds two ints per pixel, x then y, at 64 units per pixel, so this index is
		// the x of pixel (10,10) and 640/64 gives 10.
		doc.repers[2 * (doc.imageWidth * 10 + 10)] = 640;  // pixel (10,10) moved 10 px
		File copy = new File(storage, "copy.dfm2");
		assertTrue(doc.writeToFile(copy.getPath()));
		assertTrue(back.readFromFile(copy.getPath()));
		assertArrayEquals(doc.repers, back.repers);
		assertEquals(64, back.getPower());
		assertTrue(back.initialFileName.endsWith("Samples/sample_man.jpg"));
		assertTrue(back.canUndo());
		try (RandomAccessFile f = new RandomAccessFile(copy, "rw")) {
			// Cutting the file to half its length must make the read fail.
			f.setLength(f.length() / 2);
		}
		assertFalse(new DeformerDoc().readFromFile(copy.getPath()));
	}

	@Test
	public void oldStyleUndoLowersTheStrengthInEightSteps() throws Exception {
		DeformerDoc doc = new DeformerDoc();
		doc.oldStyleUndo = true;
		assertTrue(doc.readFromFile(project()));
		for (int i = 1; i <= 8; i++) {
			doc.undo();
			// Each undo removes 8 from a strength of 64, so after the eighth undo it is 0 and
			// nothing is left to undo.
			assertEquals(64 - 8 * i, doc.getPower());
		}
		assertFalse(doc.canUndo());
		doc.redo();
		assertEquals(8, doc.getPower());
	}

	@Test
	public void rotateTurnsPointsAroundTheClickAtTheirDistance() {
		ToolRotate rotate = new ToolRotate(25, 1);
		int[] field = new int[2 * 200 * 200], shift = new int[2];
		rotate.initTool(100, 100, 200, 200);
		for (int r = 5; r < 50; r += 5) {
			rotate.do_apply(100 + r, 100, field, 100 * 200 + 100 + r, shift);
			assertTrue("r " + r, shift[1] < 0);
			// A turn keeps the radius. For r=5 the point sits at 320 units, and after the shift it
			// must still lie 320 units from the click, within 2.
			assertEquals("r " + r, r * 64.0, Math.hypot(r * 64 + shift[0], shift[1]), 2.0);
		}
	}
}
