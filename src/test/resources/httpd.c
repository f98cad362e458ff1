/* A tiny forking stand-in for a web server, for the tests: httpd <port> listens on 127.0.0.1,
 * forks two children, each with two threads napping in worker() and one in accept().  GET
 * /server-status gets 200 and a page; anything else 400.  httpd -V prints a version line.  SIGUSR2 parks a thread in its handler. */
#include <netinet/in.h>
#include <pthread.h>
#include <signal.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <unistd.h>

static void parked(int sig) { for (;;) pause(); }

static void *worker(void *arg) { for (;;) usleep(100000); return arg; }

static void serve(int ls)
{
    char buf[4096];
    for (;;) {
        int c = accept(ls, 0, 0);
        int n = read(c, buf, sizeof buf - 1);
        const char *r = "HTTP/1.1 400 Bad Request\r\nContent-Length: 0\r\nConnection: close\r\n\r\n";
        if (n > 0 && strncmp(buf, "GET /server-status", 18) == 0)
            r = "HTTP/1.1 200 OK\r\nContent-Type: text/html\r\nConnection: close\r\n\r\n"
                "<html><body>Server Status</body></html>\n";
        write(c, r, strlen(r));
        close(c);
    }
}

int main(int argc, char **argv)
{
    struct sockaddr_in a;
    if (strcmp(argv[1], "-V") == 0) { puts("Server version: TestServer/2.0.47 (Unix)"); return 0; }
    int ls = socket(AF_INET, SOCK_STREAM, 0), one = 1, i;
    memset(&a, 0, sizeof a);
    a.sin_family = AF_INET;
    a.sin_port = htons(atoi(argv[1]));
    a.sin_addr.s_addr = htonl(INADDR_LOOPBACK);
    setsockopt(ls, SOL_SOCKET, SO_REUSEADDR, &one, sizeof one);
    if (bind(ls, (struct sockaddr *) &a, sizeof a) || listen(ls, 16)) { perror("httpd"); return 1; }
    signal(SIGUSR2, parked);
    for (i = 0; i < 2; i++) {
        if (fork() == 0) {
            pthread_t t;
            pthread_create(&t, 0, worker, 0);
            pthread_create(&t, 0, worker, 0);
            serve(ls);
        }
    }
    for (;;) pause();
}
