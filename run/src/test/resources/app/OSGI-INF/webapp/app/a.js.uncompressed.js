/* Module a, uncompressed. */
define(["./c"], function(c) { return { value: c.value * 2 }; });
