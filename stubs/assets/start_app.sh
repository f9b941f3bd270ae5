#!/system/bin/sh
# Placeholder asset: stands for the board's start_app.sh, the boot script that starts the player.
