package uk.co.solvalia.util;

public class SafeParser
{
    /**
     * Reads the leading integer and ignores the rest. For example, "24.2" gives 24, " -12 " gives
     * -12, "-0.2" gives 0, and null, "" or " " give 0.
     */
    public static int parseInt(String value)
    {
        int result = 0;

        // Length is tested before trimming, so " " gets through here, trims to empty, and the loop
        // never runs.
        if (value != null && value.length() != 0) // String is neither null or empty.
        {
            value = value.trim();

            // extract the number.
            int i = 0;

            // A '-' counts only at index 0, so "2-3" gives 2 and "--2" stops after one character.
            while (i < value.length())
            {
                boolean digit = Character.isDigit(value.charAt(i));

                if (digit)
                {
                    i++;    // Increase the length of the number.
                }
                else if (i == 0 && value.charAt(i) == '-')    // Leading sign, part of the number.
                {
                    i++;    // Increase the length of the number.
                }
                else
                {
                    break;  // Part of a word.
                }
            }

            // A lone "-" would make Integer.parseInt throw, so it is treated as no number.
            if (i != 0 && !(i == 1 && value.charAt(0) == '-')) // If no numbers found then we just return 0. Making sure that it doesn't just contain the '-'
            {
                result = Integer.parseInt(value.substring(0, i));
            }
        }

        return result;
    }

    /**
     * Clamps only from below. For example, "abc" with minValue 1 gives 1.
     */
    public static int parseMinInt(String value, int minValue)
    {
        int result = parseInt(value);

        if (result < minValue)
        {
            result = minValue;
        }

        return result;
    }

    /**
     * Prints the results of sample inputs for checking by eye. For example, "272.9" prints 272 and
     * "-.2" prints 0.
     */
    public static void main(String[] args)
    {
        System.out.println(parseInt(null));
        System.out.println(parseInt(""));
        System.out.println(parseInt(" "));
        System.out.println(parseInt("2"));
        System.out.println(parseInt("12"));
        System.out.println(parseInt(".2"));
        System.out.println(parseInt("0.2"));
        System.out.println(parseInt("24.2"));
        System.out.println(parseInt("272.9"));
        System.out.println(parseInt("0"));

        System.out.println(parseInt("-2"));
        System.out.println(parseInt("-12"));
        System.out.println(parseInt("-.2"));
        System.out.println(parseInt("-0.2"));
        System.out.println(parseInt("-24.2"));
        System.out.println(parseInt("-272.9"));
        System.out.println(parseInt("-0"));

        System.out.println(parseInt(" 0"));
        System.out.println(parseInt(" -2 "));
        System.out.println(parseInt(" -12 "));
        System.out.println(parseInt(" -.2 "));
        System.out.println(parseInt(" -0.2 "));
        System.out.println(parseInt(" -24.2 "));
        System.out.println(parseInt(" -272.9 "));
        System.out.println(parseInt(" -0 "));
    }
}
