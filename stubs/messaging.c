/*
 * Stand-in for the Windows libraries MessageReader.dll, MessageSender.dll and
 * MessageTransceiver.dll, which the classes of phl.lib.messaging bind with JNA and which this
 * project does not hold. It does their work on Linux with Unix datagram sockets in the folder
 * phl-messaging of TMPDIR (else /tmp); the Maven build compiles it into each of the three files.
 * Only the functions that the Java methods call are here: the W forms and the invalid-sequence
 * table. JNA opens the three with RTLD_GLOBAL, so every helper and variable is static and no
 * exported function calls another.
 */
#include <dirent.h>
#include <fcntl.h>
#include <limits.h>
#include <poll.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/mman.h>
#include <sys/socket.h>
#include <sys/stat.h>
#include <sys/un.h>
#include <time.h>
#include <unistd.h>
#include <wchar.h>

#define MESSAGEREADER_ERROR_INIT (-201)
#define MESSAGEREADER_ERROR_STARTUP (-202)
#define MESSAGEREADER_ERROR_STRING_CONVERSION (-203)
#define MESSAGESENDER_ERROR_INIT (-101)
#define MESSAGESENDER_ERROR_REMOTE_NOT_FOUND (-102)
#define MESSAGETRANSCEIVER_ERROR_INIT (-1)
#define MESSAGETRANSCEIVER_ERROR_REMOTE_NOT_FOUND (-2)
#define MESSAGETRANSCEIVER_TIMEOUT (-3)
#define MESSAGETRANSCEIVER_INVALID_SEQ (-4)

#define SEQ_COUNT 1024

/* The invalid-sequence table, mapped shared from <folder>/.invalidseq: 1 marks a valid entry. */
struct table {
    unsigned next;
    unsigned char valid[SEQ_COUNT];
};

/* A message kept by a blocking send for later reads. */
struct kept {
    struct kept *next;
    wchar_t text[];
};

static wchar_t *identity;
static int sock = -1;
static struct table *table;
static struct kept *first, *last;
/* The last text received; what the read functions return points into it. */
static wchar_t buffer[65536];

/* The rendezvous folder, made when missing. */
static const char *folder(void)
{
    static char path[PATH_MAX];
    const char *tmp = getenv("TMPDIR");

    snprintf(path, sizeof path, "%s/phl-messaging", tmp && *tmp ? tmp : "/tmp");
    mkdir(path, 0777);
    return path;
}

/* Fills addr with the file "<folder>/<file>": 0, or -2 when the path is too long. */
static int place(const char *file, struct sockaddr_un *addr)
{
    memset(addr, 0, sizeof *addr);
    addr->sun_family = AF_UNIX;
    return (size_t) snprintf(addr->sun_path, sizeof addr->sun_path, "%s/%s", folder(), file)
            < sizeof addr->sun_path ? 0 : -2;
}

/* Fills addr with the socket file of name: 0, -1 when name can't be converted, -2 when too long. */
static int address(const wchar_t *name, struct sockaddr_un *addr)
{
    char file[PATH_MAX];
    size_t n = wcstombs(file, name, sizeof file);

    if (n == (size_t) -1) {
        return -1;
    }
    return n == sizeof file ? -2 : place(file, addr);
}

/* Fills addr with the socket file in the folder whose inode number is the handle: 0, or -1. */
static int by_handle(void *handle, struct sockaddr_un *addr)
{
    DIR *dir = opendir(folder());
    struct dirent *entry;
    struct stat st;
    int found = -1;

    while (dir && found && (entry = readdir(dir))) {
        if (!place(entry->d_name, addr) && !stat(addr->sun_path, &st) && S_ISSOCK(st.st_mode)
                && (int) st.st_ino == (int) (intptr_t) handle) {
            found = 0;
        }
    }
    if (dir) {
        closedir(dir);
    }
    return found;
}

/* 0 when a started reader or transceiver is bound at addr. */
static int reachable(const struct sockaddr_un *addr)
{
    int fd = socket(AF_UNIX, SOCK_DGRAM, 0);
    int failed = fd < 0 || connect(fd, (const struct sockaddr *) addr, sizeof *addr);

    if (fd >= 0) {
        close(fd);
    }
    return failed;
}

static void remember(const wchar_t *name)
{
    free(identity);
    identity = wcsdup(name);
}

/* Binds this library's socket under name, replacing an earlier one: 0, address()'s code, or -3. */
static int start(const wchar_t *name)
{
    struct sockaddr_un addr;
    int code;

    if (sock >= 0) {
        close(sock);
        sock = -1;
    }
    remember(name);
    code = address(name, &addr);
    if (code) {
        return code;
    }
    sock = socket(AF_UNIX, SOCK_DGRAM, 0);
    unlink(addr.sun_path);
    if (sock < 0 || bind(sock, (struct sockaddr *) &addr, sizeof addr)) {
        if (sock >= 0) {
            close(sock);
            sock = -1;
        }
        return -3;
    }
    return 0;
}

/* Sends "<identity>\t<seq>\t<message>" to addr: 0 when it was delivered. */
static int deliver(const struct sockaddr_un *addr, unsigned seq, const wchar_t *message)
{
    size_t size = wcslen(identity) + wcslen(message) + 16;
    wchar_t *text = malloc(size * sizeof *text);
    int fd = socket(AF_UNIX, SOCK_DGRAM, 0);
    int failed = -1;

    if (text && fd >= 0) {
        int n = swprintf(text, size, L"%ls\t%u\t%ls", identity, seq, message);
        failed = sendto(fd, text, n * sizeof *text, 0, (const struct sockaddr *) addr,
                sizeof *addr) < 0;
    }
    if (fd >= 0) {
        close(fd);
    }
    free(text);
    return failed;
}

/* 0 when this transceiver may send: started, with the table mapped; else the error code. */
static int ready(void)
{
    return sock < 0 ? MESSAGETRANSCEIVER_ERROR_INIT : table ? 0 : MESSAGETRANSCEIVER_INVALID_SEQ;
}

/* Sends message under the next sequence number of the table, marking its entry valid. */
static int deliver_next(const struct sockaddr_un *addr, const wchar_t *message, unsigned *seq)
{
    *seq = __atomic_fetch_add(&table->next, 1, __ATOMIC_SEQ_CST);
    table->valid[*seq % SEQ_COUNT] = 1;
    return deliver(addr, *seq, message);
}

/* Takes the next datagram into buffer, waiting at most wait ms (-1: no limit): 1, or 0 for none. */
static int receive(int wait)
{
    struct pollfd p = { sock, POLLIN, 0 };
    ssize_t n = poll(&p, 1, wait) > 0
            ? recv(sock, buffer, sizeof buffer - sizeof *buffer, MSG_DONTWAIT) : -1;

    if (n < 0) {
        return 0;
    }
    buffer[n / sizeof *buffer] = 0;
    return 1;
}

/* The message of a text, after its header. */
static wchar_t *body(wchar_t *text)
{
    wchar_t *tab = wcschr(text, L'\t');

    tab = tab ? wcschr(tab + 1, L'\t') : NULL;
    return tab ? tab + 1 : text;
}

/* The text in buffer, or NULL with MESSAGETRANSCEIVER_INVALID_SEQ when its entry is invalid. */
static wchar_t *checked(int header, int *result)
{
    wchar_t *tab = wcschr(buffer, L'\t');
    unsigned long seq = tab ? wcstoul(tab + 1, NULL, 10) : 0;

    if (!table || !table->valid[seq % SEQ_COUNT]) {
        *result = MESSAGETRANSCEIVER_INVALID_SEQ;
        return NULL;
    }
    *result = 0;
    return header ? buffer : body(buffer);
}

static wchar_t *reader_read(int header, int *result)
{
    if (sock < 0) {
        *result = MESSAGEREADER_ERROR_INIT;
        return NULL;
    }
    *result = 0;
    if (!receive(0)) {
        return NULL;
    }
    return header ? buffer : body(buffer);
}

static wchar_t *transceiver_read(int header, int *result)
{
    struct kept *k = first;

    if (sock < 0) {
        *result = MESSAGETRANSCEIVER_ERROR_INIT;
        return NULL;
    }
    if (k) {
        wcscpy(buffer, k->text);
        first = k->next;
        free(k);
    } else if (!receive(0)) {
        *result = 0;
        return NULL;
    }
    return checked(header, result);
}

static long long now_ms(void)
{
    struct timespec t;

    clock_gettime(CLOCK_MONOTONIC, &t);
    return t.tv_sec * 1000LL + t.tv_nsec / 1000000;
}

/* Sends, then waits for the next message from destination, keeping the others. */
static wchar_t *blocking(const wchar_t *destination, const wchar_t *message, int timeoutS,
        int *result)
{
    struct sockaddr_un addr;
    size_t length = wcslen(destination);
    long long deadline = now_ms() + timeoutS * 1000LL;
    unsigned seq;

    *result = ready();
    if (*result) {
        return NULL;
    }
    if (address(destination, &addr) || deliver_next(&addr, message, &seq)) {
        *result = MESSAGETRANSCEIVER_ERROR_REMOTE_NOT_FOUND;
        return NULL;
    }
    for (;;) {
        long long left = timeoutS < 0 ? -1 : deadline - now_ms();

        if (timeoutS >= 0 && left <= 0) {
            table->valid[seq % SEQ_COUNT] = 0;
            *result = MESSAGETRANSCEIVER_TIMEOUT;
            return NULL;
        }
        if (!receive((int) left)) {
            continue;
        }
        if (!wcsncmp(buffer, destination, length) && buffer[length] == L'\t') {
            return checked(0, result);
        }
        struct kept *k = malloc(sizeof *k + (wcslen(buffer) + 1) * sizeof *buffer);
        if (k) {
            k->next = NULL;
            wcscpy(k->text, buffer);
            if (first) {
                last->next = k;
            } else {
                first = k;
            }
            last = k;
        }
    }
}

int MessageReader_StartW(const wchar_t *name)
{
    int code = start(name);

    return code == -1 ? MESSAGEREADER_ERROR_STRING_CONVERSION
            : code ? MESSAGEREADER_ERROR_STARTUP : 0;
}

wchar_t *MessageReader_ReadMessageW(int *result)
{
    return reader_read(0, result);
}

wchar_t *MessageReader_ReadMessageWithHeaderW(int *result)
{
    return reader_read(1, result);
}

int MessageSender_StartW(const wchar_t *name)
{
    remember(name);
    return 0;
}

int MessageSender_SendMessageW(const wchar_t *destination, const wchar_t *message)
{
    struct sockaddr_un addr;

    if (!identity) {
        return MESSAGESENDER_ERROR_INIT;
    }
    return address(destination, &addr) || deliver(&addr, 0, message)
            ? MESSAGESENDER_ERROR_REMOTE_NOT_FOUND : 0;
}

int MessageSender_SendMessageHWndW(void *destination, const wchar_t *message)
{
    struct sockaddr_un addr;

    if (!identity) {
        return MESSAGESENDER_ERROR_INIT;
    }
    return by_handle(destination, &addr) || deliver(&addr, 0, message)
            ? MESSAGESENDER_ERROR_REMOTE_NOT_FOUND : 0;
}

int MessageSender_LookupDestinationW(const wchar_t *destination)
{
    struct sockaddr_un addr;

    return address(destination, &addr) || reachable(&addr)
            ? MESSAGESENDER_ERROR_REMOTE_NOT_FOUND : 0;
}

int MessageTransceiver_StartW(const wchar_t *name)
{
    return start(name) ? MESSAGETRANSCEIVER_ERROR_INIT : 0;
}

int MessageTransceiver_InvalidSeqInit(int setValid)
{
    if (!table) {
        char path[PATH_MAX];
        int fd;
        void *map = MAP_FAILED;

        snprintf(path, sizeof path, "%s/.invalidseq", folder());
        fd = open(path, O_RDWR | O_CREAT, 0666);
        if (fd >= 0 && !ftruncate(fd, sizeof *table)) {
            map = mmap(NULL, sizeof *table, PROT_READ | PROT_WRITE, MAP_SHARED, fd, 0);
        }
        if (fd >= 0) {
            close(fd);
        }
        if (map == MAP_FAILED) {
            return MESSAGETRANSCEIVER_INVALID_SEQ;
        }
        table = map;
    }
    if (setValid) {
        memset(table->valid, 1, SEQ_COUNT);
    }
    return 0;
}

void MessageTransceiver_InvalidSeqClear(void)
{
    if (table) {
        memset(table->valid, 0, SEQ_COUNT);
    }
}

int MessageTransceiver_SendMessageW(const wchar_t *destination, const wchar_t *message)
{
    struct sockaddr_un addr;
    unsigned seq;
    int code = ready();

    if (code) {
        return code;
    }
    return address(destination, &addr) || deliver_next(&addr, message, &seq)
            ? MESSAGETRANSCEIVER_ERROR_REMOTE_NOT_FOUND : 0;
}

int MessageTransceiver_SendMessageHWndW(void *destination, const wchar_t *message)
{
    struct sockaddr_un addr;
    unsigned seq;
    int code = ready();

    if (code) {
        return code;
    }
    return by_handle(destination, &addr) || deliver_next(&addr, message, &seq)
            ? MESSAGETRANSCEIVER_ERROR_REMOTE_NOT_FOUND : 0;
}

wchar_t *MessageTransceiver_SendMessageBlockingW(const wchar_t *destination,
        const wchar_t *message, int *result)
{
    return blocking(destination, message, -1, result);
}

wchar_t *MessageTransceiver_SendMessageBlockingWithTimeoutW(const wchar_t *destination,
        const wchar_t *message, int timeoutS, int *result)
{
    return blocking(destination, message, timeoutS, result);
}

int MessageTransceiver_LookupDestinationW(const wchar_t *destination)
{
    struct sockaddr_un addr;
    struct stat st;

    if (address(destination, &addr) || reachable(&addr) || stat(addr.sun_path, &st)) {
        return 0;
    }
    return (int) st.st_ino;
}

wchar_t *MessageTransceiver_ReadMessageW(int *result)
{
    return transceiver_read(0, result);
}

wchar_t *MessageTransceiver_ReadMessageWithHeaderW(int *result)
{
    return transceiver_read(1, result);
}
