/*
 * Checks that CsvReader splits records on the separator, honours quotes and returns null once the
 * input ends.
 */
package app.csv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import java.io.StringReader;

import org.junit.Test;

public class CsvReaderTest {

	@Test
	public void readsSeparatorsQuotesAndMultiLineFields() throws Exception {
		// Covers an empty field, a quoted separator, doubled quotes inside quotes and a quoted
		// newline kept in one field.
		CsvReader reader = new CsvReader(new StringReader("a,,b\nT1A01,\"x, y\",\"say \"\"hi\"\"\"\nc,\"two\nlines\"\n"));
		assertArrayEquals(new String[] {"a", "", "b"}, reader.readNext());
		assertArrayEquals(new String[] {"T1A01", "x, y", "say \"hi\""}, reader.readNext());
		assertArrayEquals(new String[] {"c", "two\nlines"}, reader.readNext());
		assertNull(reader.readNext());
		assertNull(reader.readNext());
	}

	@Test
	public void skipsHeaderLinesWithOtherSeparatorAndQuote() throws Exception {
		// Uses ';' as separator and a single quote as quote, and skips 2 leading lines.
		CsvReader reader = new CsvReader(new StringReader("id;text\nskip;me\nT1;'a;b'"), ';', '\'', 2);
		assertArrayEquals(new String[] {"T1", "a;b"}, reader.readNext());
		assertNull(reader.readNext());
	}
}
