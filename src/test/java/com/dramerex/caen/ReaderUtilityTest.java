/*
 * Checks two ReaderUtility helpers: getMaxPower gives 1500 for R4300P in any letter case and 500
 * for another model, and byteToString turns bytes into text but throws on null.
 */
package com.dramerex.caen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class ReaderUtilityTest {
  @Test
  public void maxPowerIs1500ForTheR4300pInAnyCaseElse500() {
    assertEquals(1500, ReaderUtility.getMaxPower("R4300P"));
    assertEquals(1500, ReaderUtility.getMaxPower("r4300p"));
    assertEquals(500, ReaderUtility.getMaxPower("qIDmini"));
  }

  @Test
  public void byteToStringDecodesBytesAndRefusesNull() throws Exception {
    assertEquals("qID", ReaderUtility.byteToString("qID".getBytes()));
    assertThrows(Exception.class, () -> ReaderUtility.byteToString(null));
  }
}
