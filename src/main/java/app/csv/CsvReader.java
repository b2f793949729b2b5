package app.csv;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

/**
 * Splits each record of separator-delimited text into a String array. A quoted field may span
 * several physical lines, and all of them are consumed by one readNext call.
 */
public class CsvReader
{
	/** Reader interface to the input stream. */
	private BufferedReader reader;

	/** flag to see if there are more lines in the stream. We can't always
	 *  rely on the reader to be ready, so we'll use this to track it
	 *  instead.
	 */
	private boolean hasMore = true;
	
	private char separator;
	private char quoteChar;
	/**
	 * Lines to discard before the first record. readNextLine drops them once, on its first call,
	 * and headerSkipped keeps that from happening again.
	 */
	private int skipLines;
	private boolean headerSkipped;

	/**
	 * Constructor for the CsvReader using the default separator (',') and the
	 * default quotechar ('"').
	 * @param reader Reader to provide the input to be parsed
	 */
	public CsvReader(Reader reader)
	{
		//set the default values and call the primary constructor
		this(reader, ',', '"', 0);
	}

	/**
	 * Constructor for CsvReader that allows for setting the separator, quote
	 * character, and the number of rows to skip at top of file (for header information).
	 * @param reader Reader to provide the input to be parsed
	 * @param separator Character used to delimit the data fields
	 * @param quoteChar Character used to quote data fields
	 * @param skipLines Number of lines to skip before the first read
	 */
	public CsvReader(Reader reader, char separator, char quoteChar, int skipLines)
	{
		//wrap the provided reader for more efficent operation
		this.reader = new BufferedReader(reader);

		//assign the set values for separator and quotechar
		this.separator = separator;
		this.quoteChar = quoteChar;
		this.skipLines = skipLines;
	}

	/**
	 * Parses the input line to construct the array of fields.  The parser
	 * is quite liberal in that it allows quotes to start in the middle of the
	 * field, and allows multiple quotes in the same field as long as all of
	 * the pairs are correct and no un-escaped quote chars are in the middle.
	 * <br />
	 * Escaped quote characters are replaced with a single instance of the quote.
	 */
	private String[] parseFields(String nextLine) throws IOException
	{
		// A null line means end of input, so there are no fields.
		if (nextLine == null) return null;

		//create our list of fields
		List<String> fields = new ArrayList<String>();

		//create our string container
		StringBuffer nextField = new StringBuffer();
		String workingLine = nextLine;

		//preset the value for inside quotes
		boolean inQuotes = false;

		// The loop runs again only while a quote is still open at the end of a line. Each extra
		// pass pulls the next physical line into the same field.
		do
		{
			//if we are inside a quote and this is the only quote in the line
			//  then you must have a multi-line field
			if (inQuotes)
			{
				// readLine strips line breaks, so one is put back. For example, the lines a,"x and
				// y" give the fields a and x, newline, y.
				nextField.append("\n"); //add in the implied return

				//grab the next line from the source
				workingLine = readNextLine();

				//if the workingLine is null, we need to bail out now
				if (workingLine == null) break;
			}

			//for each character in the workingLine
			//  determine what action to take
			for (int i=0; i<workingLine.length(); i++)
			{
				// Quote characters toggle inQuotes and are normally dropped from the field text.
				char currentChar = workingLine.charAt(i);

				//if you encounter the quoteChar
				if (currentChar == quoteChar)
				{
					//if you are already inside quotes and you see it again
					if (inQuotes)
					{
						//and if you also see it again in the string
						if ((workingLine.length() > (i+1)) &&
							(workingLine.charAt(i+1) == quoteChar) )
						{
							//then only add the replication in the string
							//  -note that this strips the quoteChar from the parse data
							nextField.append(workingLine.charAt(i+1));
							// A doubled quote inside quotes keeps one quote and consumes both, so
							// "a""b" gives a"b.
							i += 1; //skip the next character
							continue;
						}

					}

					//else we are toggling InQuotes
					inQuotes = !inQuotes;

					//if there was something immediately before the quotechar
					//  and it wasn't a separator
					if (i > 2 && workingLine.charAt(i-1) != separator)
					{
						//and something follows that isn't a separator either
						if ((workingLine.length() > (i+1)) &&
							(workingLine.charAt(i+1) != separator))
						{
							//append the quoteChar
							nextField.append(currentChar);
						}
					}
				}
				//else if you see the separator char and you aren't inside quotes
				else if (currentChar == separator && !inQuotes)
				{
					// A separator outside quotes ends the field. An empty field yields "", so a,,b
					// gives three fields.
					fields.add(nextField.toString());
					nextField = new StringBuffer();
				}
				//default case is along the lines of; else
				else
				{
					//a normal character, just add it in
					nextField.append(currentChar);
				}
			}

		//if we are currently in a quote-block repeat, else break here
		//  this should stop the infinite loop by making sure the end
		//  of string is reached.
		}
		while (inQuotes);

		//add in the last field
		fields.add(nextField.toString());

		//return the list of fields
		return fields.toArray(new String[0]);

	}

	/**
	 * Read the next line from the reader and return it.
	 * @return String of the single line
	 */
	private String readNextLine() throws IOException
	{
		// Header lines are skipped lazily on the first read, including when that read comes from
		// parseFields.
		if (!headerSkipped)
		{
			for (int i=0; i<skipLines; i++)
			{
				reader.readLine();
			}
			headerSkipped = true;
		}

		String currentLine = this.reader.readLine();

		//if there is nothing in this line, then we hit the end of the file
		//  and so we update hasMore accordingly
		if (currentLine == null)
		{
			// hasMore is never set back to true. After the first null, every later read returns
			// null.
			hasMore = false;
		}

		//return null when hasMore is false
		return (!hasMore) ? null : currentLine;
	}

	/**
	 * Returns the next line of the reader and parses it into the fields string array.
	 * @return String array containing the individual fields from the next parsed line
	 */
	public String[] readNext() throws IOException
	{
		// Returns null at end of input. If input ends inside a quote, the partial field is still
		// returned as the last field.
		String nextLine = readNextLine();
		return hasMore ? parseFields(nextLine) : null;
	}
}
