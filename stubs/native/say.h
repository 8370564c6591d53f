/*
 * Part of the native stand-ins: prints each call a stand-in gets as one line on standard output
 * and, when the BLACK_NATIVE_LOG environment variable names a file, appends the line there too.
 */
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>

static void say(const char *format, ...) {
    char line[512];
    va_list args;
    va_start(args, format);
    vsnprintf(line, sizeof line, format, args);
    va_end(args);
    printf("%s\n", line);
    fflush(stdout);
    const char *path = getenv("BLACK_NATIVE_LOG");
    FILE *log = path ? fopen(path, "a") : NULL;
    if (log) {
        fprintf(log, "%s\n", line);
        fclose(log);
    }
}
