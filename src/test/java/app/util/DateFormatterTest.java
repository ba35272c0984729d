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

    @Test
    public void noUserOrNoStatusGivesNoStatusText() {
        DateFormatter f = DateFormatter.getInstance();
        assertEquals("", f.formatStatus(null));
        assertEquals("", f.format(new app.chat.message.User()));
    }
}
