define([], function() { return { value: 4 }; });
