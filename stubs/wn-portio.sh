#!/bin/bash
# Stand-in for the cash drawer daemon 'wn-portio' (/usr/local/javapos/wn/bin/wn-portio) that
# CDPortDeviceLinux starts on the first enable:
#   wn-portio.sh [-b] [-pn <ms>] [-pf <ms>] [-i] [-m1 <n>] [-m2 <n>] <fifo-to-daemon> <fifo-from-daemon>
# Requests (one byte each, read from <fifo-to-daemon>): '1'/'2' open drawer 1/2 (answer "OK\n"),
# 's' status (answer "0xHH\n": bit 0x40 = drawer 1 open, 0x80 = drawer 2 open), 'e' exit.
# The drawers' state lives in the file 'drawers' next to the fifos (a hex byte). An open request
# sets the drawer's bit; a person closes a drawer by writing the file, e.g.
#   echo 0x00 > target/wn-portio/drawers      (close both)       echo 0x40 > ...  (drawer 1 open)
# Each request is logged to the file 'log' next to the fifos.
m1=64 m2=128 args=()
while [ $# -gt 0 ]; do
  case "$1" in
    -b|-i) ;;
    -pn|-pf) shift ;;
    -m1) m1=$2; shift ;;
    -m2) m2=$2; shift ;;
    *) args+=("$1") ;;
  esac
  shift
done
to=${args[0]:-/opt/wn/fifos/wn-portio/fifo-to-daemon}
from=${args[1]:-/opt/wn/fifos/wn-portio/fifo-from-daemon}
dir=$(dirname "$from") state="$dir/drawers" log="$dir/log"
mkdir -p "$dir" "$(dirname "$to")" || exit 1
for f in "$to" "$from"; do [ -p "$f" ] || { rm -f "$f"; mkfifo "$f" || exit 1; }; done
[ -f "$state" ] || echo 0x00 > "$state"
exec 4>"$from" 3<"$to"
echo "wn-portio stand-in started (pid $$)" >> "$log"
while IFS= read -r -n1 -d '' c <&3; do
  st=0; read -r st < "$state"; st=$((st))
  case "$c" in
    1|2) [ "$c" = 1 ] && st=$((st | m1)) || st=$((st | m2))
         printf '0x%02X\n' "$st" > "$state"
         printf 'open drawer %s\n' "$c" >> "$log"
         printf 'OK\n' >&4 ;;
    s)   printf '0x%02X\n' "$st" >&4 ;;
    e)   echo "exit" >> "$log"; exit 0 ;;
  esac
done
