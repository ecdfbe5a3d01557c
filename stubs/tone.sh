#!/bin/bash
# Stand-in for the tone executable of WNToneIndicator (jpos.xml 'useExecutable'), called once
# per tone as:  tone.sh <frequency Hz> <duration ms> debug
# It records the tone as a line "<frequency> <duration>" in $WN_TONE_LOG (default
# target/tones.log, relative to the working directory), takes the tone's time and exits 0.
# A negative frequency or duration cannot be played: message on stderr, exit code 2.
f=$1 d=$2 log=${WN_TONE_LOG:-target/tones.log}
case "$f$d" in *[!0-9-]*|'') echo "usage: tone.sh <frequency> <duration> [debug]" >&2; exit 2 ;; esac
if [ "$f" -lt 0 ] || [ "$d" -lt 0 ]; then echo "tone.sh: cannot play frequency $f, duration $d" >&2; exit 2; fi
mkdir -p "$(dirname "$log")" && echo "$f $d" >> "$log"
[ "$3" = debug ] && echo "tone $f Hz, $d ms"
printf -v s '%d.%03d' $((d / 1000)) $((d % 1000)); sleep "$s"
