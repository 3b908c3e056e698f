/*
 * Checks that a block already queued keeps its own length after the shared static MaxBuffSize is
 * raised for a later, larger block.
 */
package cn.soltetro.bean;

import static org.junit.Assert.assertEquals;

import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PcmBlockTest {

	@Test
	public void aQueuedBlockTakesNoMoreThanItsOwnArrayHolds() {
		// MaxBuffSize is static and shared, so it is saved here and restored in finally to keep
		// other tests unaffected.
		int limit = SolteTro_PcmBlock.MaxBuffSize;
		try {
			Vector<SolteTro_PcmBlock> queue = new Vector<SolteTro_PcmBlock>();
			SolteTro_PcmBlock.MaxBuffSize = 1000;
			new SolteTro_PcmBlock(new byte[200], 200).addPcmItem2Vector(queue);
			// a block built for a later engine raises the shared limit
			SolteTro_PcmBlock.MaxBuffSize = 50000;
			new SolteTro_PcmBlock(new byte[2000], 2000).addPcmItem2Vector(queue);

			assertEquals(2, queue.size());
			// The first block must still report its own 200 bytes once the limit has grown to
			// 50000.
			assertEquals(200, queue.get(0).getLen());
		} finally {
			SolteTro_PcmBlock.MaxBuffSize = limit;
		}
	}
}
