package com.github.rjeschke.jnibuild;

/**
 * Arguments.
 */
public class Arguments
{
    private Arguments()
    {
        // Do nothing
    }

    /** Clean the project or not. */
    public boolean cleanProject = false;
    /** Install the project or not. */
    public boolean installProject = false;
    /** Deploy the project or not. */
    public boolean deployProject = false;
    /** Debug output. */
    public boolean debugOutput = false;
    /** Dump the resulting configuration. */
    public boolean dumpConfig = false;

    /**
     * Parse arguments.
     *
     * @param args The argument string.
     * @return An instance of {@link Arguments}.
     */
    public static Arguments parse(final String[] args)
    {
        // All flags start false, so no arguments means build and package only.
        final Arguments result = new Arguments();

        // Arguments may come in any order and may repeat. Unknown words are ignored without an
        // error, so a misspelled action just leaves its flag false.
        for (String s : args)
        {
            if (s.equals("clean"))
            {
                result.cleanProject = true;
            }
            else if (s.equals("deploy"))
            {
                result.deployProject = true;
            }
            else if (s.equals("install"))
            {
                result.installProject = true;
            }
            else if (s.equals("debug"))
            {
                result.debugOutput = true;
            }
            else if (s.equals("config"))
            {
                result.dumpConfig = true;
            }
        }

        return result;
    }
}
