/**
 * The BacktraceAnalyzer class can generate a description of what a thread is doing based on the "simple" backtrace from that thread.
 * 
 */
public class BacktraceAnalyzer {
    /**
     * The backtrace as given: frame names joined by '<'. It may be null, and every test in
     * getDescription is a case-sensitive substring, starts-with or whole-string comparison against
     * it.
     */
    private String f_backtrace;
    /**
     * Set from the -c flag. Only some branches read it, either to pick between two messages or as
     * a required condition for a match, so most patterns give the same answer whether or not the
     * thread crashed.
     */
    private boolean f_isCrashed;

    /**
     * Construct a BacktraceAnalyzer
     * 
     * @param p_backtrace
     *            the "simple" backtrace from the thread to analyze
     * @param p_crashed
     *            whether the thread crashed or not
     */
    BacktraceAnalyzer(String p_backtrace, boolean p_crashed) {
        // Stored as given and never trimmed, so stray leading or trailing whitespace makes the
        // exact-match and starts-with tests below fail, though the anywhere-substring tests still
        // work.
        f_backtrace = p_backtrace;
        f_isCrashed = p_crashed;
    }
      
    /**
     * Get a description of what the thread was doing based on looking at the "simple" backtrace from the thread
     * 
     * @return a backtrace description
     */
    public String getDescription() {
        // This null guard keeps every indexOf and equals call below from throwing a
        // NullPointerException. A null input returns the same null as a backtrace that matches
        // nothing, so callers cannot tell the two apart.
        if (f_backtrace == null) {
            return null;
        }

        // The chain is first-match-wins: each test runs only if all earlier ones failed, so a
        // backtrace matching several patterns gets the earliest message. Three test forms are
        // used: indexOf != -1 means the pattern occurs anywhere, indexOf == 0 means the backtrace
        // starts with it, and equals means the whole backtrace must be exactly that text.
        // Reordering branches changes results.
        if (f_backtrace.indexOf("<_dl_lookup_versioned_symbol<fixup<_dl_runtime_resolve<GSKLibraryManagerInfo::GSKLibraryManager") != -1) {
            return "If this thread crashed, verify that customer is running IHS on supported operating system.  This type of crash has been seen before on an unsupported Linux/x86 platform.";
        } else if ( (f_backtrace.indexOf("sig_coredump<") != -1) && (f_backtrace.indexOf("<S_Write__FP9SSLHandlePvi<SSLV3_Write__FP9SSLHandlePviUc<gsk_secure_soc_write<ssl_write<ap_write<") != -1) ) {
            return "This crash is fixed by PQ90262 for IHS 1.3.  Crash occurs after timeout on SSL connection.";
        } else if (f_backtrace.indexOf("????????<????????<gsk_secure_soc_write<ssl_write<ap_write") == 0) {
            return "This crash is fixed by PQ90262 for IHS 1.3.  Crash occurs after timeout on SSL connection.";
        } else if ( (f_isCrashed) && (f_backtrace.indexOf("S_Read__FP9SSLHandlePvi<") != -1) && (f_backtrace.indexOf("core_input_filter") != -1) ) {
            return "This type of crash is caused by an IHS problem fixed in PK13230 (2.0.42.x and 2.0.47.x releases) and 6.0.2.3 (6.0.x release).  Confirmation: Check if IHS is terminating or restarting at the time.  If so, this is a match.";
        } else if (f_backtrace.indexOf("readLine<htresponseRead<websphereExecute") != -1) {
            return "WebSphere plug-in reading response from app server";
        } else if (f_backtrace.indexOf("rgets<readLine<htrequestWrite<websphereExecute<") != -1) {
            return "WebSphere plug-in waiting for 100-Continue response";
        } else if ( (f_backtrace.indexOf("gsk_secure_soc_read<getdata") != -1) && (f_backtrace.indexOf("<as_handler<") != -1) ) {
            return "WebSphere plug-in reading response from app server over SSL";    
        } else if (f_backtrace.indexOf("<gsk_secure_soc_init<openStream<websphereGetStream<") != -1) {
            return "WebSphere plug-in setting up SSL connection to app server";    
        } else if (f_backtrace.indexOf("<write_with_errors<bflush_core<ap_bflush<ap_rflush<cb_write_body<writeResponseBody<") != -1) {
            return "WebSphere plug-in using IHS API to write response from app server";
        } else if (f_backtrace.indexOf("<configParserParse<websphereUpdateConfig<websphereInit<as_init<") != -1) {
            return "WebSphere plug-in reading its configuration file (plugin-cfg.xml)";
        } else if (f_backtrace.indexOf("<getResponseFromCache<esiResponseGet<esiHandleRequest<") != -1) {
            return "WebSphere plug-in checking ESI cache";
        } else if (f_backtrace.indexOf("as_handler<") != -1) {
            return "WebSphere plug-in handling request on IHS thread";
        } else if ( (f_backtrace.indexOf("as_translate<") != -1) || (f_backtrace.indexOf("as_translate_name<") != -1) ) {
            return "WebSphere plug-in on IHS thread deciding if it handles this request";
        } else if (f_backtrace.indexOf("<create_daemon<bd_pre_mpm<") != -1) {
            return "mod_backdoor daemon";
        } else if (f_backtrace.equals("DisableCriticalSections<pth_pthread.pthread_exit")) {
            return "Oblix WebGate thread";
        } else if ( (f_backtrace.indexOf("<Run__15ObMessageThreadFv<") != -1) ||
                    (f_backtrace.indexOf("<ValidateConnections__15ObWatcherThreadFv<") != -1) ||
                    (f_backtrace.indexOf("<Run__15ObWatcherThreadFv<") != -1) ||
                    (f_backtrace.indexOf("<Run__20ObUpdateConfigThreadFv<") != -1) ||
                    (f_backtrace.indexOf("ThreadFunc__8ObThreadFPv") != -1) ) {
            return "Oblix WebGate thread";
        } else if ( (f_backtrace.indexOf("<OBWebGate_Authent__FP11request_rec<ap_run_check_user_id<") != -1) ||
                    (f_backtrace.indexOf("<OBWebGate_Authent__FP11request_rec<run_method<") != -1) ) {
            return "Oblix WebGate performing check in IHS worker thread (possibly stuck)"; 
        } else if ( (f_backtrace.indexOf("<AuthorizeUser<") != -1) || (f_backtrace.indexOf("<AuthenticateUser<") != -1) ) {
            return "mod_cwsauth performing access check in IHS worker thread";     
        } else if ( (f_backtrace.indexOf("<dequeue_tsqueue<transmitter<") != -1) || (f_backtrace.indexOf("<xuWaitFor<transmitter<") != -1) || 
                    (f_backtrace.indexOf("<miniHubMain<") != -1) || (f_backtrace.indexOf("<xpRecvCommand<receiver<") != -1) ) {
            if (f_isCrashed) {
                return "This is a thread created by third party module libxagentapache20.so which has crashed.  Consult the vendor for diagnosis.";
            } else {
                return "a thread created by third party module libxagentapache20.so";
            }
        } else if ( (f_backtrace.indexOf("sig_coredump") == 0) && (f_backtrace.indexOf("realloc<gsk_realloc<") != -1) ) {
            return "crash in heap library as called by GSKit; known problem if it occurred at IHS shutdown";
        } else if (f_backtrace.indexOf("abort<__1cH__CimplMex_terminate6F_v_<") != -1 && f_backtrace.indexOf("<gsk_secure_soc_read<ssl_recv<") != -1) {
            return "crash in heap library as called by GSKit; known problem if it occurred at IHS shutdown";
        } else if (f_backtrace.indexOf("<ms_daemon_main<childmgr_start_daemon<childmgr_pre_mpm<ap_run_pre_mpm<") != -1) {
            return "mod_mpmstats daemon process";
        } else if (f_backtrace.indexOf("fcgi_pm_main<") != -1) {
            return "mod_fastcgi daemon process";
        } else if (f_backtrace.indexOf("status_handler<") != -1) {
            return "IHS handling mod_status request";
        } else if (f_backtrace.indexOf("<find_ct<") != -1) {
            return "IHS mod_mime trying to determine content type";
        } else if (f_backtrace.indexOf("<ap_update_vhost_from_headers<") != -1) {
            return "IHS determining VirtualHost information in early part of request processing";
        } else if (f_backtrace.indexOf("getline<read_request_line<ap_read_request<child_main<") != -1) {
            return "IHS 1.3 reading first part of request from client (possibly a keepalive read)";
        } else if (f_backtrace.indexOf("getline<get_mime_headers") != -1) {
            return "IHS 1.3 in middle of reading request from client";
        } else if (f_backtrace.indexOf("<read_request_line<ap_read_request<ap_process_http_connection<") != -1) {
            return "IHS 2.0 or above reading request from client (possibly a keepalive read)";
        } else if (f_backtrace.indexOf("apr_thread_cond_wait<ap_queue_pop<worker_thread") != -1) {
            return "idle IHS worker thread";
        } else if (f_backtrace.indexOf("apr_thread_cond_wait<ap_queue_info_wait_for_idler<listener_thread") != -1) {
            return "sleeping listener thread in IHS process where all worker threads are busy";
        } else if (f_backtrace.equals("sig_coredump<.<exit<clean_parent_exit<standalone_main<main")) {
            return "crash as IHS parent process exits; if SiteMinder is in the configuration, this is an old issue with the handling of libbtunicode.so; call CA/Netegrity support";
        } else if (f_backtrace.equals("http_main.sig_coredump") || f_backtrace.equals("sig_coredump")) {
            return "If SiteMinder is in the configuration and this is AIX and the type of signal is Illegal Instruction, this may be an old issue with the handling of libbtunicode.so; check with CA/Netegrity support.";
        } else if (f_backtrace.indexOf("sig_coredump<DequeueWaiter") != -1) {
            return "crash in SiteMinder; CA/Netegrity support needs to analyze further";
        } else if (f_isCrashed && f_backtrace.indexOf("DequeueWaiter") == 0) {
            return "crash in SiteMinder; CA/Netegrity support needs to analyze further";
        } else if (f_backtrace.indexOf("<SmInit<") != -1) {
            if (f_isCrashed) {
                return "IHS called SiteMinder during initialization and a crash occurred; CA/Netegrity support needs to analyze further";
            } else {
                return "IHS called SiteMinder during initialization and SiteMinder hasn't yet returned";
            }
        } else if ((f_backtrace.indexOf("SmChildExit<ap_child_exit_modules<clean_child_exit<semop") != -1) 
                    && (f_backtrace.indexOf("<SmCheckAccess<") != -1)) {
            return "SiteMinder was stuck while performing access check on IHS thread, then was interrupted during IHS termination, then SiteMinder exit code was called";
        } else if ((f_backtrace.indexOf("<sm_access_checker<") != -1) || (f_backtrace.indexOf("<SmCheckAccess<") != -1)) {
            // Within this branch the semop test comes before the crash flag. A crashed thread
            // whose backtrace contains "semop<" therefore still gets the semop message rather than
            // the crash message.
            if (f_backtrace.indexOf("semop<") != -1) {
                return "SiteMinder performing access check on IHS worker thread; the semop() call seen on this thread is a common place for SiteMinder to hang after prior crashes in SiteMinder code running in other child processes";
            } else {
                if (f_isCrashed) {
                    return "crash in SiteMinder; CA/Netegrity support needs to analyze further";
                } else {
                    return "SiteMinder performing access check on IHS worker thread (potentially stuck)";
                }
            }
        } else if (f_backtrace.indexOf("<SMFormsAuth_Handler<") != -1) {
            if (f_isCrashed) {
                return "crash in SiteMinder performing processing on IHS worker thread; CA/Netegrity support needs to analyze further";
            } else {
                return "SiteMinder performing processing on IHS worker thread (potentially stuck)";
            }
        } else if (f_backtrace.indexOf("ConnectionService<") != -1) {
            // The outer test finds the pattern anywhere; this inner test separates the first-frame
            // case. For example, "ConnectionService<x" gives the crash-dependent messages, while
            // "a<ConnectionService<x" gives the plain thread label.
            if (f_backtrace.indexOf("ConnectionService<") == 0) {
                if (f_isCrashed) {
                    return "Crash in SiteMinder thread; CA/Netegrity support needs to analyze further";
                } else {
                    return "If problem symptom is high CPU on AIX, suspected cause is that this SiteMinder thread has referenced invalid storage and due to a problem with the SiteMinder signal mask the SiteMinder thread doesn't crash properly.  CA/Netegrity support needs to analyze further.  One customer resolved this problem by upgrading to SiteMinder 5 QMR 7 HotFix 7.";
                }
            } else {
                return "SiteMinder thread";
            }
        } else if (f_backtrace.indexOf("<__1cPCSmAdminManagerRManageAgentThread6Fpv_1_<_") != -1) {
            return "SiteMinder thread";
        } else if (f_backtrace.indexOf("<ManageAgentThread__15CSmAdminManagerFPv<") != -1) {
            return "SiteMinder thread";
        } else if (f_backtrace.indexOf("<CSmAdminManager::ManageAgentThread<") != -1) {
            return "SiteMinder thread";
        } else if (f_backtrace.indexOf("<WorkerThread") != -1) {
            return "SiteMinder thread";
        } else if (f_backtrace.indexOf("<ConnectionService") != -1) {
            return "SiteMinder thread";
        } else if ((f_backtrace.indexOf("<ap_log_rerror") != -1) ||
                   (f_backtrace.indexOf("<ap_log_error") != -1)   ||
                   (f_backtrace.indexOf("<ap_log_cerror") != -1) ) {
            return "IHS writing error log message";
        } else if (f_backtrace.indexOf("<directory_walk<") != -1) {
            return "IHS performing directory walk procedure to determine how to serve static file";
        } else if (f_backtrace.indexOf("ap_rvputs<ap_basic_http_header") != -1) {
            return "IHS 1.3 writing response header";
        } else if (f_backtrace.indexOf("table_reindex<apr_table_overlay<ssl_set_env<") != -1) {
            return "mod_ibm_ssl setting environment variables; if a crash has occurred, apply fix for APAR PK02657";
        } else if (f_isCrashed && (f_backtrace.indexOf("ap_die<") != -1) ) {
            return "Crash with IHS + SiteMinder; IHS 2.0.42.2: install PQ85834; IHS 2.0.47: install 2.0.47.1; IHS 1.3: install PQ87084 or 1.3.28.1; if IHS 1.3 on AIX, also need SM 5QMR7 Hotfix 2";
        } else if (f_backtrace.indexOf("<sso_handler<") != -1) {
            return "third-party security module running on IHS thread (potentially stuck)";
        } else if ((f_backtrace.indexOf("_signotifywait<thr_yield") != -1) || (f_backtrace.indexOf("private___lwp_cond_wait<_thread_start") != -1) ||
                   (f_backtrace.equals("_restorefsr")) ||  (f_backtrace.equals("_reap_wait<_reaper<_thread_start")) ||
                   (f_backtrace.equals("private___lwp_cond_wait<_lwp_start<thr_yield")) ) {
            return "Solaris pthreads library thread";
        } else if (f_backtrace.indexOf("__poll<__pthread_manager") != -1) {
            return "Linux pthreads library thread";
        } else if (f_backtrace.indexOf("lingering_close<") != -1) {
            return "IHS worker thread closing down connection";
        } else if (f_backtrace.indexOf("<ap_pfopen<default_handler<") != -1) {
            return "IHS 1.3 opening static file";
        } else if ( (f_backtrace.indexOf("<gsk_secure_soc_write<") != -1) && (f_backtrace.indexOf("core_output_filter") != -1) ) {
            return "IHS worker thread writing response over SSL";
        } else if (f_backtrace.indexOf("<signal_threads<child_main") != -1) {
            return "IHS child process main thread terminating that process";
        } else if (f_backtrace.indexOf("_poll<listener_thread<") != -1) {
            return "IHS listener thread waiting for connection (multiple listening sockets)";
        } else if (f_backtrace.indexOf("<apr_accept<unixd_accept<listener_thread<") != -1) {
            return "IHS listener thread waiting for connection (single listening socket)";
        } else if (f_backtrace.indexOf("proc_mutex_sysv_acquire<apr_proc_mutex_lock<listener_thread<") != -1) {
            return "IHS listener thread waiting to get SysV semaphore before it can wait for connection (multiple listening sockets)";
        } else if (f_backtrace.indexOf("proc_mutex_proc_pthread_acquire<apr_proc_mutex_lock<listener_thread") != -1) {
            return "IHS listener thread waiting to get pthread accept mutex before it can wait for connection (multiple listening sockets)";
        } else if (f_backtrace.indexOf("proc_mutex_fcntl_acquire<apr_proc_mutex_lock<listener_thread<") != -1) {
            return "IHS listener thread waiting to get fcntl lock before it can wait for connection (multiple listening sockets)";
        } else if (f_backtrace.indexOf("<apr_proc_mutex_lock<listener_thread<") != -1) {
            return "IHS listener thread waiting to get unknown type of accept lock before it can wait for connection (multiple listening sockets)";
        } else if (f_backtrace.indexOf("apr_thread_exit<listener_thread<") != -1) {
            return "IHS listener thread which has exited (this child process is terminating)";
        } else if ((f_backtrace.indexOf("apr_pool_tag<listener_thread") != -1) && (f_isCrashed)) {
            return "IHS listener thread has crashed, probably due to out of memory condition";
        } else if (f_backtrace.indexOf("<accept_mutex_on_fcntl<child_main<") != -1) {
            return "idle IHS 1.3 child process, waiting to get fcntl accept mutex";
        } else if (f_backtrace.indexOf("<accept_mutex_on_pthread<child_main<") != -1) {
            return "idle IHS 1.3 child process, waiting to get pthread accept mutex";
        } else if (f_backtrace.indexOf("accept_mutex_off_pthread<child_main<make_child<") != -1) {
            return "idle IHS 1.3 child process";
        } else if (f_backtrace.indexOf("select<child_main<") != -1) {
            return "IHS 1.3 child process waiting for connection";
        } else if ( (f_backtrace.indexOf("_read<child_main<make_child<") != -1) ||
                    (f_backtrace.indexOf("read<ap_mpm_pod_check<child_main") != -1) ||
                    (f_backtrace.indexOf("ap_mpm_pod_check<ap_mpm_pod_check<child_main") != -1) ||
                    (f_backtrace.indexOf("<__DTOR_END__<ap_mpm_pod_check<child_main") != -1) ) {
            return "IHS main thread waiting on shutdown signal from parent during steady state";
        } else if (f_backtrace.indexOf("<wait_or_timeout<standalone_main") != -1) {
            return "IHS 1.3 parent process sleeping";
        } else if (f_backtrace.equals("child_main<make_child<")) {
            return "IHS 1.3 child process, probably idle and waiting for connection";
        } else if (f_backtrace.indexOf("<ap_wait_or_timeout<server_main_loop<") != -1) {
            return "IHS 2.0 or higher parent process sleeping";
        } else if (f_backtrace.indexOf("apr_thread_join<join_workers<") != -1) {
            return "IHS main thread waiting for process to exit during shutdown of this process";
        } else if ( (f_backtrace.indexOf("cgid_server<cgid_start") == 0) || (f_backtrace.indexOf("<accept<cgid_server<cgid_start<") != -1) ||
                    (f_backtrace.indexOf("cgid_server<cgid_init") == 0) ) {
            return "idle mod_cgid daemon";
        } else if (f_backtrace.indexOf("cgid_init") != -1) {
            return "mod_cgid daemon";
        } else if (f_backtrace.indexOf("apr_thread_exit<worker.start_threads") != -1) {
            return "IHS thread which exits after child process initialization";
        } else if (f_backtrace.indexOf("apr_sleep<worker.start_threads") != -1) {
            return "IHS thread which is starting worker threads but waiting for an exiting IHS process to finish";
        } else if (f_backtrace.indexOf("<apr_thread_exit<worker_thread<") != -1) {
            return "IHS worker thread which has exited (this child process is terminating)";
        } else if (f_backtrace.indexOf("<gsk_secure_soc_init<ssl_pre_connection<") != -1) {
            return "IHS worker thread setting up SSL connection with client";
        } else if (f_backtrace.indexOf("<gsk_secure_soc_init<normal_pre_connection<ssl_pre") != -1) {
            return "IHS worker thread setting up SSL connection with client";
        } else if (f_backtrace.indexOf("read<apr_file_read<main") != -1) {
            return "rotatelogs main loop (idle)";
        } else if (f_backtrace.equals("read<main")) {
            return "rotatelogs main loop (idle)";
        } else if (f_backtrace.indexOf("accept<siddLoop<") != -1) {
            return "sidd main loop (idle)";
        } else if (f_backtrace.indexOf("<gsk_secure_soc_read<ssl_recv<apr_socket_recv<") != -1) {
            return "IHS worker thread reading data on SSL connection";
        } else if (f_backtrace.indexOf("dirty_deed<generate_sig<s2_handler<ap_run_handler") != -1) {
            return "IHS test module crash on IHS worker thread";
        } else if (f_backtrace.indexOf("sig_coredump<.<run_cleanups<") != -1) {
            return "crash caused by memory corruption or a module freeing storage before last use";
        } else if (f_isCrashed && (f_backtrace.indexOf("<run_cleanups<") != -1) ) {
            return "crash caused by memory corruption or a module freeing storage before last use";
        } else if (f_backtrace.indexOf("ap_bhalfduplex<ap_process_request<child_main") != -1) {
            if (f_isCrashed) {
                return "This crash is fixed by PQ98444 for 1.3.28.1.  Check with L3 for earlier releases.";
            } else {
                return "If this thread crashed, the crash is fixed by PQ98444 for 1.3.28.1.  Check with L3 for earlier releases.";
            }
        } else if (f_backtrace.indexOf("sig_coredump") != -1) {
            return "some thread that crashed in code that isn't currently identified automatically";
        } else if (f_backtrace.indexOf("<worker_thread<") != -1) {
            return "IHS processing thread";
        } else if (f_backtrace.indexOf("fork<make_child<") != -1) {
            return "IHS creating new child process";
        } else {
            return null;
        }
    }
    
    /**
     * This prints the option summary to standard error and ends the JVM with status 1. It never
     * returns, so code after a usage call in main runs only for valid arguments.
     */
    static void usage() {
        System.err.println("Usage: java BacktraceAnalyzer [options] backtracestring");
        System.err.println("Options:");
        System.err.println("  -c           this thread crashed");
        System.err.println("  -q           only generate output for threads we don't understand");
        System.exit(1);
    }
    
    
    /**
     * Main routine.
     * 
     * Run as:
     *   java BacktraceAnalyzer [options] backtracestring
     * Options:
     *   -c           this thread crashed
     *   -q           only generate output for backtraces we don't understand
     */
    public static void main(String args[]) {
        // The index is declared outside the loop because, after option parsing, it points at the
        // backtrace argument.
        int i;
        // Verbose is on by default, and -q turns it off. The crash flag stays off unless -c is
        // given.
        boolean verbose = true;
        boolean isCrashed = false;
        
        // Options are read only while arguments start with '-'. The first other argument ends
        // parsing, so options must come before the backtrace, and a backtrace starting with '-' is
        // treated as an option. Repeating an option just sets its flag again.
        for (i=0; (i<args.length) && (args[i].startsWith("-")); i++) {
            if (args[i].equals("-c")) {
                isCrashed = true;
            } else if (args[i].equals("-q")) {
                verbose = false;
            } else {
                // Any other dash argument, for example "-x", prints the usage text and exits.
                usage();
            }
        }
        
        // Exactly one argument must remain after the options. For {"-c","abc"} the loop ends with
        // i = 1, and 1+1 == 2 passes. For {"-c"}, 2 != 1 calls usage. For {"a","b"}, i = 0, and 1
        // != 2 calls usage.
        if (i+1 != args.length) {
            usage();
        }
        
        // Indexing args[i] is within bounds because the check above guarantees i == args.length -
        // 1.
        BacktraceAnalyzer analyzer = new BacktraceAnalyzer(args[i], isCrashed);
        String description = analyzer.getDescription();
        
        // Verbose output echoes the backtrace, then the description indented in parentheses, or
        // "(backtrace not recognized)" when getDescription returned null.
        if (verbose) {
            System.out.println(args[i]);
            if (description != null) {
                System.out.println("    (" + description + ")");
            } else {
                System.out.println("    (backtrace not recognized)");
            }
        } else { // not verbose
            if (description == null) {
                System.out.println("Not found: " + args[i]);
            }
        }
    }

}
