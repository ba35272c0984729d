package app.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DateFormatterTest {

    @Test
    public void searchKeyDropsAccentsAndCase() {
        DateFormatter f = DateFormatter.getInstance();
        assertEquals("elodie mbarga", f.toSearchKey("Élodie Mbarga"));
        assertEquals(f.normalize("francois"), f.normalize("François"));
    }
}
