#!/usr/bin/env bash
# Stand-in for a sound card, for machines that have none: starts Debian's PulseAudio with one null sink.
# Its monitor is the default source, so ALSA's "default" device (and Java Sound through it) offers an
# output line and a line-in, and the line-in hears what the player plays. Does nothing if PulseAudio is up.
pulseaudio --check 2>/dev/null && exit 0
pulseaudio --daemonize=yes --exit-idle-time=-1 -n \
  --load=module-native-protocol-unix \
  --load="module-null-sink sink_name=stub" 2>/dev/null
for i in $(seq 50); do pactl info >/dev/null 2>&1 && break; sleep 0.1; done
pactl set-default-sink stub && pactl set-default-source stub.monitor
