This APK was merged from split APKs (anti-split) and rebuilt.
