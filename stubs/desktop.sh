#!/usr/bin/env bash
# Stand-in for a desktop session: with no DISPLAY set, runs the given command on a virtual X
# server (Xvfb) with trayer as the notification area that the system tray needs, and stops both
# afterwards. With a DISPLAY set, it just runs the command. Needs Debian's xvfb and trayer.
# Usage: stubs/desktop.sh COMMAND [ARGS...]
set -u

if [ -n "${DISPLAY:-}" ]; then
    exec "$@"
fi

display=99
while [ -e "/tmp/.X11-unix/X$display" ] || [ -e "/tmp/.X$display-lock" ]; do
    display=$((display + 1))
done
export DISPLAY=":$display"

Xvfb "$DISPLAY" -screen 0 1024x768x24 -nolisten tcp >/dev/null 2>&1 &
xvfb=$!
for _ in $(seq 50); do
    [ -e "/tmp/.X11-unix/X$display" ] && break
    sleep 0.1
done
trayer --edge top --align right --widthtype request --height 32 >/dev/null 2>&1 &
tray=$!
sleep 1

"$@"
status=$?

kill "$tray" "$xvfb" 2>/dev/null
wait "$tray" "$xvfb" 2>/dev/null
exit $status
