define([], function() { return { value: 3 }; });
