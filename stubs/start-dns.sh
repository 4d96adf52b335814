#!/bin/sh
# Starts the DNS stand-in (stubs/dnsmasq.conf) on 127.0.0.1:53, UDP and TCP; needs dnsmasq-base (see README).
pgrep -x dnsmasq >/dev/null || /usr/sbin/dnsmasq -C "$(dirname "$0")/dnsmasq.conf"
