define(["app/a", "app/d"], function(a, d) { return a.value + d.value; });
