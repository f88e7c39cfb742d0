// Rule scripts. SubFormActivity fills in the field values, option numbers, section fields and
// one function per rule script; each rule adds "target:method|" entries to scriptResult.
var calcData = $CALC_DATA$;
var calcNumbers = $CALC_NUMBERS$;
var sectionFields = $SECTION_FIELDS$;
var scriptResult = '';
var currentField = '';
var currentSection = '';

// The field's value: text, a number, true/false, or an array of the selected list values.
// A field without a value gives ''.
function value(key) {
    var v = calcData[key];
    return (v === undefined || v === null) ? '' : v;
}

// The field's value as a number; 0 when it has none or is not a number.
function valueAsNumber(key) {
    var n = parseFloat(value(key));
    return isNaN(n) ? 0 : n;
}

// The sum of the numbers of the selected list options; the value as a number otherwise.
function valueNumber(key) {
    var n = calcNumbers[key];
    return (n === undefined || n === null) ? valueAsNumber(key) : Number(n);
}

// The actions gathered by the rule, without the trailing separator.
function actionResult() {
    return scriptResult.replace(/\|+$/, '');
}

$FIELD_RULES$
