console.log("nxgame1 placeholder entry: a release signed by the maker replaces this script");
