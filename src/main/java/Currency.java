/**
 * Container class serving as glue between LUT and UI.
 *
 */
public final class Currency 
{

    /** Character buffer. */
    private char[] letters = {'X', 'X', 'X'};
    
    /** Rate factor. Scaled, so value of 1500 means 1.500, value of 2877 means 2.877 and so on.*/
    private int rate;
    
    /** Keypad mapping used to find currencies in the rate table. */
    private static String[] keypad = { " ", " ", "ABC", "DEF", "GHI", "JKL", "MNO", "PQRS",
        "TUV", "WXYZ" };
    
    /**
     * Constructor for regular currency.
     * 
     * @param lut_key currency key
     * @param factor currency factor
     */
    public Currency(String lut_key, int factor)
    {
        // Only the first three characters become the code; a shorter key throws
        // StringIndexOutOfBoundsException and any extra characters are ignored.
        letters[0] = lut_key.charAt(0);
        letters[1] = lut_key.charAt(1);
        letters[2] = lut_key.charAt(2);
        rate = factor;
    }
    
    /**
     * Constructor for LUT entry.
     * 
     * @param lut_entry LUT entry
     */
    public Currency(String lut_entry)
    {
        letters[0] = lut_entry.charAt(0);
        letters[1] = lut_entry.charAt(1);
        letters[2] = lut_entry.charAt(2);
        // The entry is three code letters followed by the rate in hexadecimal, the same form
        // describe() produces: "XYZ5dc" gives rate 0x5dc = 1500, meaning 1.500.
        rate = Integer.parseInt(lut_entry.substring(3), 16);
    }
    
    /**
     * Apply rate to specified value.
     * 
     * @param value value to be recalculated using local factor
     * @return recalculated value
     */
    public final long toLocal(long value)
    {
        // The rate is scaled by 1000, so 200 at rate 1500 gives 200 * 1500 / 1000 = 300.
        // Multiplying first keeps precision, and the division truncates toward zero.
        return value * rate / 1000L;
    }

    /**
     * Revert rate from specified value.
     * 
     * @param value value to be recalculated using locale factor
     * @return recalculated value
     */
   public final long toReference(long value)
    {
        // This is the inverse of toLocal(): 300 * 1000 / 1500 = 200. A rate of 0 throws
        // ArithmeticException.
        return (value * 1000L) / rate;
    }
    
    /**
     * Returns currency key.
     * 
     * @return currency key
     */
    public final String getCode()
    {
        return new String(letters);
    }
    
   /**
    * Returns unique descriptor for currency.
    * 
    * @return string descriptor
    */
   public final String describe()
   {
       // The LUT-entry constructor parses this form back, so rate 1500 yields the code followed by
       // "5dc".
       return new String(getCode() + Integer.toHexString(rate));
   }
   
    /**
     * Match currency part of this instance with argument.
     * 
     * @param other Other currency in string form.
     * @return
     *      <ul>
     *      <li><b>true</b> if they match</li>
     *      <li><b>false</b> if they don't match</li>
     *      </ul>
     */
    public final boolean matchesCode(String other)
    {
        // Only the first three characters are compared, and a shorter argument throws
        // StringIndexOutOfBoundsException.
        if(other.charAt(0) == letters[0] && other.charAt(1) == letters[1] && other.charAt(2) == letters[2])
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Deep copy from other instance.
     * 
     * @param other Currency instance to be cloned
     */
    public final void copyFrom(Currency other)
    {
        // The characters are copied into this instance's own array, so a later change to the other
        // instance does not show here.
        rate = other.rate;
        letters[0] = other.letters[0];
        letters[1] = other.letters[1];
        letters[2] = other.letters[2];
    }
    
    /**
     * Check currency against alphanumeric keypad state.
     * 
     * @param key1 key1
     * @param key2 key2
     * @param key3 key3
     * @return
     *      <ul>
     *          <li><b>true</b> if keys map to currency</li>
     *          <li><b>false</b> if keys do not map to currency</li>
     *      </ul>
     */
    public final boolean fitsKeys(int key1, int key2, int key3)
    {
        // A negative key marks a position not yet entered and matches any letter. Keys 0 and 1 map
        // to a space, which no code letter matches, and a key above 9 throws
        // ArrayIndexOutOfBoundsException.
        if(key1 >= 0 && keypad[key1].indexOf(this.letters[0]) < 0)
        {
            return false;
        }
        if(key2 >= 0 && keypad[key2].indexOf(this.letters[1]) < 0)
        {
            return false;
        }
        if(key3 >= 0 && keypad[key3].indexOf(this.letters[2]) < 0)
        {
            return false;
        }
        return true;
    }
}
