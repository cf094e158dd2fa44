#!/bin/bash
# Stand-in for a running database instance: a process named ora_pmon_<SID>, the way
# InstanceMonitor finds real ones. Usage: start_instance.sh <SID> [seconds] (default one day).
exec -a "ora_pmon_$1" sleep "${2:-86400}"
