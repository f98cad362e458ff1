/**
 * Detects the operating system once, when the class is loaded, from the os.name property, and
 * records both the platform and the ps options and environment to use there. The same static
 * initializer then probes for external tools by running each through BatchJob and storing whether
 * the run succeeded; beyond lsof and kill, only the tools for the detected platform are probed.
 * check reads these flags and prints, for the current platform, which required or helpful programs
 * are missing, and main runs just that check.
 */
public class Platform {

    // The following constants hold the options passed to "ps".

    // Return the command line.
    static String psCmdOpts 	= null;

    // Get a performance snapshot. 
    static String psPerfCmdOpts = null;

    // This holds environment variables for "ps".
    static String psEnvvars[] = null;

    // True iff the system has the lsof executable.
    static boolean hasLsof = false;

    // True iff the system has the pstack executable.
    static boolean hasPstack = false;

    // True iff the system has the pldd executable.
    static boolean hasPldd = false;

    // True iff the system has the pfiles executable.
    static boolean hasPfiles = false;

    // True iff the system has a kill executable.
    static boolean hasKill = false;

    // True iff the system has a gdb executable.
    static boolean hasGdb = false;

    // True iff the system has a dbx executable.
    static boolean hasDbx = false;

    // True iff the system has a cdb executable.
    static boolean hasCdb = false;

    // True iff this is a Solaris system.
    static boolean isSolaris = false;

    // True iff this is a Linux system.
    static boolean isLinux = false;

    // True iff this is an AIX system.
    static boolean isAIX = false;

    // True iff this is an HP-UX system.
    static boolean isHPUX = false;

    // True iff this is a Win32 system.
    static boolean isWin32 = false;
    /**
     * Each is set together with isWin32 when os.name is exactly the matching Windows name; at most
     * one of the three is true.
     */
    static boolean isWin2k = false;
    static boolean isWinXP = false;
    static boolean isWin2k3 = false;

    static {
	// Names are compared exactly, so any os.name outside the listed strings takes the unrecognized
	// branch and leaves every platform flag false.
	String os = System.getProperty("os.name");

	if (os.equals("Linux")) {
	    psCmdOpts = "-o cmd";
	    psPerfCmdOpts =
		"-eo pid,ppid,pcpu,time,wchan,rss,vsz,fname,cmd";
	    isLinux = true;
	} else if (os.equals("SunOS")) {
	    psCmdOpts = "-o comm";
	    psPerfCmdOpts = "-A -o pid,ppid,pcpu,time,vsz,rss,osz,pmem,nlwp,comm";
	    isSolaris = true;
	} else if (os.equals("AIX")) {
	    psCmdOpts = "-o comm";
	    psPerfCmdOpts =
		"-A -o pid,ppid,pcpu,time,wchan,vsz,pmem,thcount,args";
	    isAIX = true;
	} else if (os.equals("HP-UX")) {
	    // On HP-UX, ps is given its own environment of a fixed PATH and UNIX95=1; psEnvvars stays
	    // null on every other platform.
	    psEnvvars = new String[2];
	    psEnvvars[0] = new String("PATH=/usr/bin");
	    psEnvvars[1] = new String("UNIX95=1");
	    psCmdOpts = "-o comm";
	    psPerfCmdOpts =
		"-A -o pid,ppid,pcpu,time,wchan,vsz,args";
	    isHPUX = true;
	} else {
	    // The Windows branches set no ps options, so psCmdOpts and psPerfCmdOpts remain null
	    // there.
	    if (os.equals("Windows 2000")) {
		isWin32 = true;
		isWin2k = true;
	    } else if (os.equals("Windows XP")) {
		isWin32 = true;
		isWinXP = true;
	    } else if (os.equals("Windows 2003")) {
		isWin32 = true;
		isWin2k3 = true;
	    } else {
		// Unrecognized platforms get a psCmdOpts value but no psPerfCmdOpts, which stays null.
		System.err.println("ServerProcess: Unrecognized platform " + os);

		// bogus ps options for an unrecognized platform
		psCmdOpts = "-XXXX";
	    }
	}

	// Each has flag holds whether BatchJob.run reported success for its probing command; lsof and
	// kill are probed on every platform, the rest only on the platforms whose check uses them.
	hasLsof = new BatchJob("lsof -v").run();
	hasKill = new BatchJob("kill").run();

	if (isSolaris) {
	    hasPstack = new BatchJob("pstack").run();
	    hasPldd = new BatchJob("pldd").run();
	    hasPfiles = new BatchJob("pfiles").run();
	}

	// gdb is probed on both Linux and HP-UX and stored in the same hasGdb flag.
	if (isLinux) {
	    hasGdb = new BatchJob("gdb --version").run();
	}

	if (isHPUX) {
	    hasGdb = new BatchJob("gdb --version").run();
	}

	if (isAIX) {
	    hasDbx = new BatchJob("dbx -ABCDEFGHIJKLMNOPQRSTUVWXYZ").run();
	}

	if (isWin32) {
	    hasCdb = new BatchJob("cdb").run();
	}
    }

    /**
     * Prints a note for each tool the detected platform needs but lacks, then, if any was missing,
     * a hint about PATH; it only reports and neither returns a result nor stops the program.
     * Missing lsof counts as a problem on AIX, Linux and HP-UX even though it is described as
     * helpful.
     */
    public static void check()
    {
	boolean hasProblems = false;

	// kill is needed on every platform, so it is checked before the platform-specific groups.
	if (!hasKill) {
	    System.err.println("The kill program is required but missing.");
	    System.err.println("kill is part of your base operating system.");
	    System.err.println();
	    hasProblems = true;
	}

	if (isSolaris) {
	    if (!hasPstack) {
		System.err.println("The pstack program is required but missing.");
		System.err.println("pstack is part of Solaris.");
		System.err.println();
		hasProblems = true;
	    }

	    if (!hasPldd) {
		System.err.println("The pldd program is required but missing.");
		System.err.println("pldd is part of Solaris.");
		System.err.println();
		hasProblems = true;
	    }

	    if (!hasPfiles) {
		System.err.println("The pfiles program is required but missing.");
		System.err.println("pfiles is part of Solaris.");
		System.err.println();
		hasProblems = true;
	    }
	}

	if (isAIX) {
	    if (!hasDbx) {
		System.err.println("The dbx program is required but missing.");
		System.err.println("dbx is part of the fileset bos.adt.debug.");
		System.err.println();
		hasProblems = true;
	    }

	    if (!hasLsof) {
		System.err.println("The lsof program is extremely helpful but missing.");
		System.err.println("lsof can be obtained at http://www-1.ibm.com/servers/aix/products/aixos/linux/download.html");
		System.err.println();
		hasProblems = true;
	    }
	}

        if (isLinux) {
            if (!hasGdb) {
                System.err.println("The gdb program is required but missing.");
		System.err.println("gdb can be found on your Linux distribution media.");
                System.err.println();
                hasProblems = true;
            }

            if (!hasLsof) {
                System.err.println("The lsof program is extremely helpful but missing.");

                System.err.println("lsof can be found on your Linux distribution media.");
                System.err.println();
                hasProblems = true;
            }
        }

        if (isHPUX) {
            if (!hasGdb) {
                System.err.println("The gdb program is required but missing.");
		System.err.println("gdb can be obtained from the HP web site here:");
                System.err.println(" http://h21007.www2.hp.com/dspp/tech/tech_TechSoftwareDetailPage_IDX/1,1703,1662,00.html");
                System.err.println();
                hasProblems = true;
            }

            if (!hasLsof) {
                System.err.println("The lsof program is helpful but missing.");
                System.err.println();
                hasProblems = true;
            }
        }

	if (isWin32) {
	    if (!hasCdb) {
		System.err.println("The cdb debugger is required but missing.");
		System.err.println("The Windows debug toolset can be found here:");
		System.err.println(" http://www.microsoft.com/whdc/ddk/debugging/default.mspx");
		System.err.println();
		hasProblems = true;
	    }
	}

	// hasProblems is set by any missing tool above, so the PATH hint is printed at most once,
	// after all the notes.
	if (hasProblems) {
	    System.err.println("If the program is already installed, adjust PATH");
	    System.err.println("to include the directory where it resides.");
	}
    }


    /**
     * Runs the tool check for the current machine.
     */
    public static void main(String argv[])
    {
	check();
    }
}
