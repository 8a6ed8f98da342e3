/* Stand-in glue, not pocketsphinx's own: adds to Debian's SWIG binding the two forms that
 * RecognizerTask calls and that binding lacks, new Config() and Decoder.getHyp().
 * Run once with -DSPHINXBASE_MODULE (the SphinxBase module) and once without (PocketSphinx). */
#ifdef SPHINXBASE_MODULE
%{
#include <pocketsphinx.h>
%}
%include <sphinxbase.i>
%extend Config {
    Config() {
        return cmd_ln_parse_r(NULL, ps_args(), 0, NULL, FALSE);
    }
}
#else
%rename(getHyp) Decoder::hyp;
%include <pocketsphinx.i>
#endif
