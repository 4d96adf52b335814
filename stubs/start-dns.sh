#!/bin/sh
# Starts the DNS stand-in (stubs/dnsmasq.conf) on 127.0.0.1:53, UDP and TCP; installs dnsmasq-base when missing.
[ -x /usr/sbin/dnsmasq ] || { apt-get update -q && apt-get install -y -q dnsmasq-base; } || exit 1
pgrep -x dnsmasq >/dev/null || /usr/sbin/dnsmasq -C "$(dirname "$0")/dnsmasq.conf"
