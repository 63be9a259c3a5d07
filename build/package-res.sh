#!/usr/bin/env bash
# Packages src/main/res and the manifest into the .ap_ that Robolectric reads (argument 1).
# Every resource keeps the id that the committed R.java gives it: public.xml and the id
# declarations are generated from R.java into target/generated-res, a second -S for aapt.
set -euo pipefail
out=${1:-target/contacts.ap_}
res=src/main/res
gen=target/generated-res/values
mkdir -p "$gen" "$res"
exists() { # type name: does res/ define it?
  case $1 in
    id) return 0 ;;
    layout|drawable|anim|xml|raw) compgen -G "$res/$1*/$2.*" >/dev/null ;;
    array) grep -qsE "<(string-|integer-)?array name=\"$2\"" "$res"/values*/*.xml ;;
    *) grep -qsE "<$1 name=\"$2\"" "$res"/values*/*.xml ;;
  esac
}
{
  echo '<?xml version="1.0" encoding="utf-8"?>'
  echo '<resources>'
  awk '/static final class/ { type = $5 }
       /static final int/ { n = split($0, w, /[ =;]+/); print type, w[n-2], w[n-1] }' \
    src/main/java/net/zalnoro/contacts/R.java |
  while read -r type name id; do
    exists "$type" "$name" || continue
    [ "$type" = id ] && echo "  <item type=\"id\" name=\"$name\"/>"
    echo "  <public type=\"$type\" name=\"$name\" id=\"$id\"/>"
  done
  echo '</resources>'
} > "$gen/public.xml"
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml -S "$res" -S target/generated-res \
  -I /usr/share/android-framework-res/framework-res.apk -F "$out"
