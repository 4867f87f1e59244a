define([], function() { return { value: 1 }; });
